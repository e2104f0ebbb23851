package callback;

/** Base of the value classes that describe a registered back callback. */
public abstract class OnBackPressedCallbackBase {
}
