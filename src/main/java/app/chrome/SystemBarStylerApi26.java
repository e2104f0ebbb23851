package app.chrome;

/** From API 26 the navigation bar icons follow their own flag, as in the API 23 styler. */
public class SystemBarStylerApi26 extends SystemBarStylerApi23 {
}
