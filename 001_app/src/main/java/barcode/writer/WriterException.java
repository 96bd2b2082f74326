/*
 * Final checked exception built with or without a message; it adds no state.
 */
package barcode.writer;

public final class WriterException extends Exception {

  public WriterException() {
    super();
  }

  public WriterException(String message) {
    super(message);
  }

}
