/*
 * Process-wide cache that maps MLS ids to MlsInfo downloaded from the service. Lookups return null
 * until downloadMlsInfo has filled the map from a background thread. fetchMlsResults builds the
 * request URL from the base URL, the "/customers/mlses/" path and the configured customer short
 * code, and maps the response with MlsInfoMapper. MlsSwitcher.initMlsSwitcher reads the result
 * through getMlsMap.
 */
package com.aldevex.util;

import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.MlsInfoMapper;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MlsInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class stores and provides easy access to MLS information for the current app
 *
 */
public class MlsRegistry
{
    private static final String TAG = MlsRegistry.class.getSimpleName();

    private static MlsRegistry instance;
    private Map<Integer, MlsInfo> mlsById;

    public static MlsRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new MlsRegistry();
        }

        return instance;
    }

    /**
     * Returns a name only when exactly one MLS is known; an empty map, several entries or no
     * download yet all give null.
     */
    public String getOnlyMlsName()
    {
        String name = null;

        if (mlsById != null && mlsById.size() == 1)
        {
            MlsInfo mlsInfo = mlsById.values().iterator().next();
            if (mlsInfo != null)
                name = mlsInfo.getName();
        }
        return name;
    }

    /**
     * The getters return null for an unknown id, a null MlsInfo, or before any download.
     */
    public String getMlsName(int mlsId)
    {
        String mlsName = null;

        if (mlsById != null)
        {
            MlsInfo mlsInfo = mlsById.get(mlsId);
            if (mlsInfo != null)
                mlsName = mlsInfo.getName();
        }
        return mlsName;
    }

    public String getMlsCode(int mlsId)
    {
        String mlsCode = null;

        if (mlsById != null)
        {
            MlsInfo mlsInfo = mlsById.get(mlsId);
            if (mlsInfo != null)
                mlsCode = mlsInfo.getCode();
        }
        return mlsCode;
    }

    public Map<Integer, MlsInfo> getMlsMap()
    {
        return mlsById;
    }

    public void downloadMlsInfo() throws AldeVexException, IOException
    {
        // On the main thread the method only logs an error and leaves the map unchanged, rather
        // than doing network I/O on the UI thread.
        boolean runningOnMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();

        Logger.debug(TAG, "Downloading MLS data. Is on UIThread? " + runningOnMainThread);

        if (runningOnMainThread)
        {
            Logger.error(TAG, "MLS info update must be called on a background thread");
        }
        else
        {
            ApiTypeResultMap<Integer, MlsInfo> result = fetchMlsResults();

            // Replaces the whole map. If fetchMlsResults throws, the exception propagates and the
            // previous map stays in place.
            mlsById = result.getResultList();

        }
    }


    private ApiTypeResultMap<Integer, MlsInfo> fetchMlsResults() throws AldeVexException, IOException
    {
        AppConfig config = AppConfig.getInstance();
        String serviceUrl = BaseApplication.getBaseMraUrl() + "/customers/mlses/";
        String targetUrl = serviceUrl + config.getString("mraCustomerShortCode");

        ApiTypeResultMap<Integer, MlsInfo> apiResult;

        if (!TextUtils.isEmpty(targetUrl))
        {
            BaseHttpService api = BaseHttpService.createForm();

            Map<String, String> data = new HashMap<>();
            // Requests the MLS details alongside each entry.
            data.put("include_mls_details", "1");

            apiResult = api.fetchModel(targetUrl, data, new MlsInfoMapper());
        }
        else
        {
            // An empty result map, so the stored map becomes empty rather than null.
            apiResult = new ApiTypeResultMap<>();
        }

        return apiResult;
    }
}
