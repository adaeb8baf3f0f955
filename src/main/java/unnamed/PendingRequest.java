/*
 * Holds a queued Vector and a sent flag for one request id.
 */
package unnamed;

import java.util.Vector;

public final class PendingRequest {

	public boolean sent;
	public Vector queued;

	public PendingRequest(Integer requestId, Vector queued) {

		int resourceId = requestId.intValue();

		this.queued = queued;
	}
}
