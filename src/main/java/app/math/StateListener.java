package app.math;

/**
 * Marks the main-screen activity as a receiver of the GPS state that LocationUpdateTask hands to
 * each registered listener.
 */
public interface StateListener {
}
