// Stand-in for androidx.camera.core.TorchState: whether the torch is on.
package androidx.camera.core;

public final class TorchState {

    public static final int OFF = 0;
    public static final int ON = 1;

    private TorchState() {
    }
}
