package activitysupport;

/**
 * A block of a running script (a statement, a loop body, a function) that the script's
 * ExecutionContext keeps on its stack of frames.
 */
public interface ExecutionFrame {
}
