/*
 * Holds an error's message, code, severity and task, which toString() prints on one line.
 */
package unnamed;

public final class DescError
{

  public String message;
  public int    code;
  public int    severity;
  public int    task;

  public DescError(String message, int code, int severity, int task)
  {
    this.message = message;
    this.code = code;
    this.severity = severity;
    this.task = task;
  }

  public final String toString()
  {
    return "DescError: message: " + message + " code: " + code + " severity:" + severity + " task:" + task;
  }
}
