package app.folder.patternlock.listener;

import java.util.List;

import vqp.cod.live.widgets.patternLock.PatternLockView;

/**
 * Interface that should be implemented to capture events from a {@link PatternLockView}
 */
public interface PatternLockListener {

	/**
	 * nodes holds the pattern cells passed with the event.
	 */
	void onPatternStarted(List<PatternLockView.PatternCell> nodes);

	void onPatternProgressed(List<PatternLockView.PatternCell> nodes);

	void onPatternCleared();

	void onPatternFinished();
}
