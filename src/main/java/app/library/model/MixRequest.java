/*
 * Mix-source content request keyed by name, optionally storing the name of its seed.
 */
package app.library.model;

public class MixRequest extends ContentRequest {
    public String seedName;

    public MixRequest(String name) {
        super(name, ListSource.MIX);

    }

    public MixRequest(String name, String seedName) {
        super(name, ListSource.MIX);
        this.seedName = seedName;
    }
}
