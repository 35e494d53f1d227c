/*
 * Plain holder for CompletionInfo whose state is set at construction and can be replaced later
 * through setState.
 */
package item;

public class CompletionRecord implements CompletionInfo {
  private CompletionState state;
  private Integer count = null;
  private String name = null;
  private String description = null;

  public CompletionRecord(CompletionState state,
                          int count,
                          String name,
                          String stationName) {
    setState(state);
    this.count = new Integer(count);
    this.name = name;
    // The stationName argument is what getDescription returns.
    this.description = stationName;
  }

  @Override
  public CompletionState getState() {
    return state;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setState(CompletionState state) {
    this.state = state;
  }

  @Override
  public String getName() {
    return name;
  }
}
