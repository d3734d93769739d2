package errors;

public final class ExceptionWrapper {
}
