/*
 * Handles the reply to the login request made by VpnClient.loadAccount, which carries the user's
 * product list. It picks one active product, builds a VpnConnector from that product's
 * credentials, saves an AccountInfo through AccountStorage, and installs both on the shared
 * VpnClient as endpoint and session before calling the StateListener. When no product is active,
 * the listener gets onEnabledChanged(false). A non-"success" result, an HTTP error or a transport
 * failure all give onEnabledChanged(true). A null listener is skipped in every branch.
 */
package com.renlalin.vpnsdk;

import com.renlalin.api.ProductsResponse;
import com.renlalin.api.ServiceProduct;
import com.renlalin.api.StateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class AccountCallback implements Callback<ProductsResponse> {

    private String email;
    private StateListener listener;
    private VpnClient client;

    AccountCallback(VpnClient client, String email, StateListener listener) {
        this.client = client;
        this.email = email;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<ProductsResponse> call, Response<ProductsResponse> response) {
        /* Set user-info*/
        if (response.isSuccessful()) {
            ProductsResponse productsResponse = response.body();
            // The result is compared case-sensitively, so any other value, including "Success",
            // takes the onEnabledChanged(true) branch.
            if (productsResponse.result.equals("success")) {
                ServiceProduct product = null;

                // Only products whose status is "active" in any case are considered. The first one
                // is picked. A pick whose billing cycle is "free account" is replaced by any later
                // active product, and otherwise the higher id wins. For example, active products
                // id 5 (free), id 3 (monthly) and id 9 (monthly) give 3 replacing 5, then 9
                // replacing 3.
                for (ServiceProduct serviceProduct : productsResponse.products.product) {
                    if (serviceProduct.status.toLowerCase().equals("active")) {
                        if (product == null) {
                            product = serviceProduct;
                        } else {
                            if (product.billingCycle.toLowerCase().equals("free account")) {
                                product = serviceProduct;
                            } else {
                                if (product.id < serviceProduct.id) {
                                    product = serviceProduct;
                                }
                            }

                        }
                    }
                }

                    /*Secure that there is valid client account*/
                if (product == null) {
                    if (listener != null) {
                        listener.onEnabledChanged(false);
                    }
                    return;
                }

                String username = product.username;
                String password = product.password;
                // The endpoint is replaced here, so the next VpnClient.connect uses these
                // credentials.
                client.endpoint = new VpnConnector(username, password);

                // The free flag comes from the billing cycle, and the debug flag is true only when
                // the response's debug field is exactly "on".
                AccountInfo accountInfo = new AccountInfo(email,
                        product.username, product.password, product.name, product.nextDueDate, product.status, product.billingCycle.toLowerCase().equals("free account"),
                        "on".equals(productsResponse.debug), product.expiredTs
                );
                // Saving lets VpnClient.init restore this session and endpoint on a later start
                // without a new login.
                AccountStorage.saveAccount(client.context, accountInfo);
                client.session = accountInfo;

                if (listener != null) {
                    listener.onStateChanged(accountInfo);
                }
            } else {
                if (listener != null) {
                    listener.onEnabledChanged(true);
                }
            }
        } else {
            if (listener != null) {
                listener.onEnabledChanged(true);
            }
        }
    }

    @Override
    public void onFailure(Call<ProductsResponse> call, Throwable t) {
        if (listener != null) {
            listener.onEnabledChanged(true);
        }
    }
}
