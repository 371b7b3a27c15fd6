/*
 * Configuration client built with its own base URL and a second value passed to the ApiClient
 * constructor. getConfig makes no request and just hands the callback a newly constructed Result.
 */
package app.base;

import app.data.Result;
import app.data.ResultCallback;
import app.network.ApiClient;

import tidal.service.ConfigService;

import java.util.List;

public class ConfigApi extends ApiClient {

    public final ConfigService api = createService(ConfigService.class);

    public ConfigApi() {
        super("http://www.config-server.example/cfg/", Integer.valueOf(2));
    }

    public void getConfig(ResultCallback<Result<List<List<String>>>> callback) {
        if (callback != null) callback.onResult(new Result<>());
    }
}
