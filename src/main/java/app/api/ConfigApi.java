/*
 * Builds a config service proxy against its own base address, passing 2 as BaseApi's second
 * argument. getConfig answers synchronously, so the callback runs on the caller's thread before
 * getConfig returns, and a null callback does nothing.
 */
package app.api;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexConfigApi;

import java.util.List;

public class ConfigApi extends BaseApi {
    public final VeltabexConfigApi api;

    public ConfigApi() {
        super("http://www.music-config.example/cfg/", 2);
        this.api = createApi(VeltabexConfigApi.class);
    }

    public void getConfig(ResultCallback<Result<List<List<String>>>> callback) {
        // answers with an empty result without a request
        if (callback != null) {
            callback.onResult(new Result<>());
        }
    }
}
