/*
 * Static helpers: one loads a classpath resource fully into a byte array, the other splits a
 * string on a single character and trims each piece.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceUtil {
    public static final byte[] readResource(String resourceName) throws IOException {
        InputStream is = null;

        try {
            is = ResourceUtil.class.getResourceAsStream(resourceName);

            // Read resource into a byte buffer
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            
            // A resource that cannot be found gives a null stream, so this read throws
            // NullPointerException and the finally block skips the close.
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            
            return bos.toByteArray();
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
    }
    
    public static final String[] split(final String s, final char c) {
        int start = 0;
        final Vector pieces = new Vector();

        int pos;
        while ((pos = s.indexOf(c, start)) != -1) {
            pieces.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        // The text after the last separator is always added, so "a, b,,c" gives "a", "b", "", "c",
        // and an empty string gives one empty piece.
        pieces.addElement(s.substring(start));

        final String[] result = new String[pieces.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((String) pieces.elementAt(i)).trim();
        }
        return result;
    }
}
