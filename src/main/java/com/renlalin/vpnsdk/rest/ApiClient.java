/*
 * Builds and caches Retrofit clients for the VPN backend and for a separate IP statistics service.
 * VPN clients are cached per base URL in a map, while the statistics client is a single lazily
 * built instance. Changing the logging flag or the base URL discards both caches, so clients built
 * afterwards use the new settings; API objects created earlier keep their old client. VPN clients
 * also pass every response through an interceptor that strips one layer of string-literal quoting
 * before Gson conversion.
 */
package com.renlalin.vpnsdk.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    /**
     * Default base for getDefaultVpnApi; because the cache is keyed by URL, assigning this field
     * directly still yields a client for the new value.
     */
    public static String baseUrl = "https://api.service.example/";
    private static boolean loggingEnabled = false;
    /**
     * Keyed by base URL; the settings methods replace the map rather than clearing it.
     */
    private static Map<String, Retrofit> retrofitCache = new HashMap();
    private static Retrofit ipInfoRetrofit = null;

    // Unwraps responses delivered as a quoted string literal, resolving its escape sequences
    static final class UnquoteInterceptor implements Interceptor {
        UnquoteInterceptor() {
        }

        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            ResponseBody body = response.body();
            String text = body.string();
            String unquoted;
            if (text == null) {
                unquoted = null;
            } else if (!text.startsWith("\"") || !text.endsWith("\"")) {
                unquoted = text;
            } else {
                // Escapes are resolved across the whole text, including the surrounding quotes,
                // which are trimmed only afterwards.
                StringBuilder sb = new StringBuilder(text.length());
                char current;
                for (int i = 0; i < text.length(); i++) {
                    current = text.charAt(i);
                    if (current == '\\') {
                        char next;
                        // A lone backslash at the very end is treated as an escaped backslash.
                        if (i == text.length() - 1) {
                            next = '\\';
                        } else {
                            next = text.charAt(i + 1);
                        }
                        if (next < '0' || next > '7') {
                            switch (next) {
                                case 'b':
                                    current = 8;
                                    break;
                                case 'f':
                                    current = 12;
                                    break;
                                case 'n':
                                    current = '\n';
                                    break;
                                case 'r':
                                    current = '\r';
                                    break;
                                case 't':
                                    current = '\t';
                                    break;
                                case 'u':
                                    // Four hex digits must follow the backslash-u: for
                                    // backslash-u0041 at index i, 0041 parses to 65 and A is
                                    // appended, and i moves past the digits; with too few
                                    // characters left, the result is a literal u.
                                    if (i < text.length() - 5) {
                                        int codePoint = Integer.parseInt("" + text.charAt(i + 2) + text.charAt(i + 3) + text.charAt(i + 4) + text.charAt(i + 5), 16);
                                        i += 5;
                                        sb.append(Character.toChars(codePoint));
                                        continue;
                                    }
                                    current = 'u';
                                    break;
                                case '\\':
                                    current = '\\';
                                    break;
                                case '\'':
                                    current = '\'';
                                    break;
                                case '\"':
                                    current = '\"';
                                    break;
                                default:
                                    // unknown escape: the backslash is kept and the next character skipped
                                    break;
                            }
                            // Skips the escape character; together with the loop increment, two
                            // characters are consumed.
                            i++;
                            sb.append(current);
                        } else {
                            // Octal escapes read up to three digits: backslash-101 gives 65 (A),
                            // while backslash-7x gives 7 and leaves x for the next pass.
                            String digits = "" + next;
                            i++;
                            if (i < text.length() - 1) {
                                int nextIndex = i + 1;
                                if (text.charAt(nextIndex) >= '0' && text.charAt(nextIndex) <= '7') {
                                    digits = digits + text.charAt(nextIndex);
                                    if (nextIndex < text.length() - 1 && text.charAt(nextIndex + 1) >= '0' && text.charAt(nextIndex + 1) <= '7') {
                                        digits = digits + text.charAt(nextIndex + 1);
                                        i = nextIndex + 1;
                                    } else {
                                        i = nextIndex;
                                    }
                                }
                            }
                            sb.append((char) Integer.parseInt(digits, 8));
                        }
                    } else {
                        sb.append(current);
                    }
                }
                unquoted = sb.toString();
                unquoted = unquoted.substring(1, unquoted.length() - 1);
            }
            // Re-encodes the text with the platform default charset and keeps the original content
            // type.
            byte[] bytes = unquoted.getBytes();
            return response.newBuilder().body(ResponseBody.create(body.contentType(), bytes.length, new Buffer().write(bytes))).build();
        }
    }

    /**
     * Discards the cached clients so the new log level applies to the clients built afterwards.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        retrofitCache = new HashMap();
        ipInfoRetrofit = null;
    }

    public static void setBaseUrl(String domain) {
        if (domain.split("\\.", -1).length == 2) {
            baseUrl = "https://client-api." + domain + "/";
        } else {
            baseUrl = "https://" + domain + "/";
        }
        retrofitCache = new HashMap();
        ipInfoRetrofit = null;
    }

    public static VpnApi getVpnApi(String url) {
        if (!retrofitCache.containsKey(url)) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            if (loggingEnabled) {
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            } else {
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            }
            // Connect and read timeouts are five minutes. The logging interceptor is added first,
            // so it is the outermost one and logs responses after they have been unquoted.
            OkHttpClient client = LegacyTlsSocketFactory.newClientBuilder().addInterceptor(httpLoggingInterceptor).addInterceptor(new UnquoteInterceptor()).connectTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES).build();
            retrofitCache.put(url, new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).client(client).build());
        }
        // Each call creates a fresh API proxy from the cached Retrofit instance.
        return retrofitCache.get(url).create(VpnApi.class);
    }

    public static VpnApi getDefaultVpnApi() {
        return getVpnApi(baseUrl);
    }

    public static IpInfoApi getIpInfoApi() {
        // This client is built once, without the unquoting interceptor, and its fixed base URL is
        // unaffected by setBaseUrl.
        if (ipInfoRetrofit == null) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            if (loggingEnabled) {
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            } else {
                httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            }
            OkHttpClient client = LegacyTlsSocketFactory.newClientBuilder().addInterceptor(httpLoggingInterceptor).connectTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES).build();
            ipInfoRetrofit = new Retrofit.Builder().baseUrl("https://stats.service.example/YOUR_ACCESS_TOKEN/bw/ip/").addConverterFactory(GsonConverterFactory.create()).client(client).build();
        }
        return ipInfoRetrofit.create(IpInfoApi.class);
    }
}
