package futures;

public final class CompletedFuture {
}
