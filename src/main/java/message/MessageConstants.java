package message;

/**
 * Constants shared by the messaging classes.
 */
public interface MessageConstants {
}
