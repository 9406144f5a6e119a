/*
 * Decides whether to download the server list or serve the copy cached in RegistryDbHelper, by
 * comparing the server's lastUpdate timestamp with the one saved at the last download.
 * VpnClient.fetchServerList enqueues the timestamp call with this loader as its callback and hands
 * it the list call, which has not yet run. Only when the remote timestamp is newer is that list
 * call enqueued. Its result is then stored before reaching the listener. Otherwise, and whenever
 * the timestamp call fails, the cached JSON is parsed and delivered, or onError is reported when
 * nothing is cached.
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;
import com.renlalin.api.ServerInfo;
import com.renlalin.api.ServerListListener;
import com.renlalin.api.UpdateInfo;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class ServerListLoader implements Callback<UpdateInfo> {

    /**
     * Timestamp string saved with the last successful download, or null when this list was never
     * fetched. Null counts as 0, so the first fetch downloads whenever lastUpdate is positive.
     */
    private String cachedTs;
    private Call listCall;
    private VpnClient client;
    final ServerListListener listener;
    final RegistryDbHelper registry;
    /**
     * Appended to the cache keys so the free list ("_NP") and the premium list ("") are cached
     * separately.
     */
    final String suffix;

    ServerListLoader(VpnClient client, String cachedTs, Call listCall, RegistryDbHelper registry, String suffix, ServerListListener listener) {
        this.client = client;
        this.cachedTs = cachedTs;
        this.listCall = listCall;
        this.registry = registry;
        this.suffix = suffix;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<UpdateInfo> call, Response<UpdateInfo> response) {
        Long ts = 0L;

        if (cachedTs != null) {
            ts = Long.parseLong(cachedTs);
        }

        // A refused request (no body) counts as no newer list, as a failed one does.
        final Long tsUpdate = response.isSuccessful() ? response.body().lastUpdate : 0L;

        // For example, cached "100" with lastUpdate 200 downloads, while lastUpdate 100 or less
        // uses the cache.
        if (tsUpdate > ts) {
            listCall.enqueue(new Callback<List<ServerInfo>>() {
                @Override
                public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {
                    if (response.isSuccessful()) {
                        List<ServerInfo> list = response.body();
                        // The timestamp and list are written only after a successful download. A
                        // failed download therefore keeps the old pair, and the next fetch
                        // compares against the old timestamp and tries again.
                        registry.putValue("SERVER_LIST_TS" + suffix, tsUpdate.toString());
                        registry.putValue("SERVER_LIST" + suffix, new Gson().toJson(list));

                        if (listener != null) {
                            listener.onServersLoaded(list);
                        }


                    } else {
                        if (listener != null) {
                            listener.onError();
                        }

                    }
                }

                @Override
                public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });
        } else {
            // With a null listener nothing is read, since there is no one to deliver to.
            if (listener != null) {
                String result = registry.getValue("SERVER_LIST" + suffix);
                if (result == null) {
                    listener.onError();
                } else {
                    Type listType = new ServerListTypeToken(this).getType();
                    List<ServerInfo> serverList = new Gson().fromJson(result, listType);
                    listener.onServersLoaded(serverList);
                }
            }
        }
    }

    @Override
    public void onFailure(Call<UpdateInfo> call, Throwable t) {
        if (listener != null) {
            String result = registry.getValue("SERVER_LIST" + suffix);
            if (result == null) {
                listener.onError();
            } else {
                Type listType = new ServerListFailureTypeToken(this).getType();
                List<ServerInfo> serverList = new Gson().fromJson(result, listType);
                listener.onServersLoaded(serverList);
            }

        }
    }
}
