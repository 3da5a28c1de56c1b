package ru.fenrerix.app;

/** Counter used to tell whether captured work still belongs to the current session. */
final class SessionGeneration {
  private volatile long value;

  long capture() {
    return value;
  }

  void advance() {
    value++;
  }

  /**
   * Work captured before any later advance() no longer matches.
   */
  boolean accepts(long captured) {
    return value == captured;
  }
}
