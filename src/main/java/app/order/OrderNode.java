package app.order;

/**
 * One row of an order's flat node list: a group (a component of the gastro set) followed by its
 * lines. The screens tell them apart with instanceof ItemGroup / OrderLine.
 */
public interface OrderNode {
}
