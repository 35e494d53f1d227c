/*
 * Contract for a named, described result that carries one of three completion states.
 */
package item;

public interface CompletionInfo {

  CompletionState getState();

  String getDescription();

  String getName();

  enum CompletionState {
    Done,
    PartialDone,
    DoneWithoutNotification;
  }
}
