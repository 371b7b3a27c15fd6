/*
 * Single-method interface whose build() produces a primitive int.
 */
package app.data;

public interface IntBuilder {
    int build();
}
