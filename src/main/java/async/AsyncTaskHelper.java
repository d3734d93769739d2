package async;

public final class AsyncTaskHelper {
}
