/*
 * Format error that is an unchecked IllegalArgumentException carrying only a message.
 */
package app.grid;

public final class InvalidFormatException extends IllegalArgumentException
{
  public InvalidFormatException(String message)
  {
    super(message);
  }
}
