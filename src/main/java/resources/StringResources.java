package resources;

public final class StringResources {
}
