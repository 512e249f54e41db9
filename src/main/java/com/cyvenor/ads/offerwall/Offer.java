package com.cyvenor.ads.offerwall;

import android.content.pm.PackageManager;
import android.support.v4.app.BaseFragmentActivityDonuta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer that the user tapped, and where its report to the ad server stands.
 * <p>
 * Statuses: 11 tapped, 12 tap report to send again, 21 waiting for the install, 22 install report
 * to send again, 31 result to fetch, 101 finished, 201 the install failed or was refused, 202 the
 * tap report was refused or never went through.
 */
public class Offer implements Comparable<Offer> {
    private static final int TIMEOUT_MILLISEC = 10 * 1000;

    /**
     * Registers plain HTTP alone: httpclient's SSL factory needs hostname verifiers that the
     * phone's own org.apache.http classes hide.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLISEC).setConnectionRequestTimeout(TIMEOUT_MILLISEC)
                    .setSocketTimeout(TIMEOUT_MILLISEC).build())
            .build();

    private final String appId;
    private final String campaignId;
    private final String packageName;
    private final long tappedAt;
    private int status;
    private int index;

    /**
     * @param json
     *            a saved offer, or a tapped one (app_id, campaign_id, package_name), which
     *            starts as tapped now.
     */
    public Offer(JSONObject json) throws JSONException {
        appId = json.getString("app_id");
        campaignId = json.getString("campaign_id");
        packageName = json.getString("package_name");
        status = json.optInt("status", BaseFragmentActivityDonuta.H);
        index = json.optInt("index", 0);
        tappedAt = json.optLong("tapped_at", System.currentTimeMillis());
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("app_id", appId);
        json.put("campaign_id", campaignId);
        json.put("package_name", packageName);
        json.put("status", status);
        json.put("index", index);
        json.put("tapped_at", tappedAt);
        return json;
    }

    public String getAppId() {
        return appId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * @return app id, campaign id and package name, which together tell offers apart.
     */
    public String getKey() {
        return appId + ":" + campaignId + ":" + packageName;
    }

    public int getStatus() {
        return status;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int compareTo(Offer other) {
        return Integer.compare(index, other.index);
    }

    /**
     * @return whether the offer waits on the device: the install is to be reported and the
     *         offer's app is not installed yet.
     */
    public boolean isPending() {
        return (status == BaseFragmentActivityDonuta.G || status == BaseFragmentActivityDonuta.u) && !isInstalled();
    }

    /**
     * @return whether the offer is older than offer_lifetime_millisec.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - tappedAt > RemoteConfig.getLong("offer_lifetime_millisec");
    }

    /**
     * @return whether the status is one that a request is sent from.
     */
    public boolean isSendOfferStatus() {
        return status == BaseFragmentActivityDonuta.H || status == BaseFragmentActivityDonuta.q || status == BaseFragmentActivityDonuta.G
                || status == BaseFragmentActivityDonuta.u || status == BaseFragmentActivityDonuta.X;
    }

    /**
     * Reports the tap.
     */
    public void notifyInstalling() throws IOException {
        // A request that does not go through leaves the status to send again.
        status = BaseFragmentActivityDonuta.q;
        status = send("/tap") == null ? 202 : BaseFragmentActivityDonuta.G;
    }

    /**
     * Reports the install once the offer's app is installed.
     */
    public void confirmInstalling() throws IOException {
        if (isInstalled()) {
            status = BaseFragmentActivityDonuta.u;
            status = send("/install") == null ? 201 : BaseFragmentActivityDonuta.X;
        }
    }

    /**
     * Fetches the server's result of the reported install: finished (101), refused (201), or
     * still pending.
     */
    public void retrieveInstallResult() throws IOException {
        String result = send("/result");
        if ("finished".equals(result)) {
            status = 101;
        } else if (result == null || "refused".equals(result)) {
            status = 201;
        }
    }

    /**
     * Ends an unfinished offer that has outlived its lifetime as failed: 202 while its tap is
     * unreported, else 201.
     */
    public void checkStatus() {
        if (isSendOfferStatus() && isExpired()) {
            status = status < BaseFragmentActivityDonuta.G ? 202 : 201;
        }
    }

    /**
     * Puts an unfinished status back to the one its step is sent from.
     */
    public void resetStatus() {
        if (status == BaseFragmentActivityDonuta.q || status == 202) {
            status = BaseFragmentActivityDonuta.H;
        } else if (status == BaseFragmentActivityDonuta.u || status == 201) {
            status = BaseFragmentActivityDonuta.G;
        }
    }

    private boolean isInstalled() {
        try {
            Factory.context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posts the offer to the ad server at the ad_server_url setting.
     * 
     * @return the server's answer, or null when the server refused the request.
     * @throws IOException
     *             when the request did not go through; the status set before is kept.
     */
    private String send(String path) throws IOException {
        HttpPost post = new HttpPost(Const.getPreferences().getString("ad_server_url", "") + path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("app_id", appId));
        params.add(new BasicNameValuePair("campaign_id", campaignId));
        params.add(new BasicNameValuePair("package_name", packageName));
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        CloseableHttpResponse response = CLIENT.execute(post);
        try {
            String body = EntityUtils.toString(response.getEntity()).trim();
            return response.getStatusLine().getStatusCode() == 200 ? body : null;
        } finally {
            response.close();
        }
    }
}
