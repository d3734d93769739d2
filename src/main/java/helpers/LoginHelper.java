package helpers;

public final class LoginHelper {
}
