/*
 * A Registry that adds no members of its own.
 */
package config;

public class EmptyRegistry implements Registry {
}
