package ui;

import android.widget.SeekBar;

/**
 * A seek bar listener that only follows the progress; touches start and stop nothing.
 */
public interface SeekBarProgressListener extends SeekBar.OnSeekBarChangeListener {
    @Override
    default void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    default void onStopTrackingTouch(SeekBar seekBar) {
    }
}
