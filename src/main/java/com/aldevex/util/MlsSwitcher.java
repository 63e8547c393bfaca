/*
 * Holds one MLS object per MLS id in a SparseArray, plus the id of the current MLS, which is
 * persisted under "currentMls" in the app preferences. initMlsSwitcher fills the MLS set from
 * MlsRegistry and loads office branding. updateAnnotations then assigns each search result
 * (HomeAnnotation) to the MLS with its mls id, dropping results whose id is unknown. The count,
 * active-list and option-list methods read those stored annotations. mergeAnnotations and
 * findMlsWithMostResults add incoming results to a temporary array of MLS objects built with the
 * MLS copy constructor instead of to the stored ones.
 */
package com.aldevex.util;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.OfficeMapper;
import com.aldevex.models.MLS;
import com.aldevex.models.MlsInfo;
import com.aldevex.models.Office;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MlsSwitcher
{
    private static MlsSwitcher instance;

    /**
     * 0 means no current MLS has been loaded; loadCurrentMls reads the preferences only while the
     * id is 0.
     */
    private int currentMlsId = 0;
    private SparseArray<MLS> mlsById = new SparseArray<>();

    public static MlsSwitcher getInstance()
    {
        if (instance == null)
        {
            instance = new MlsSwitcher();
        }

        return instance;
    }

    public void addMls(MlsInfo mls)
    {
        MLS newMls = new MLS(mls);
        // A second call with the same id replaces the stored MLS, together with its annotations.
        mlsById.put(mls.getId(), newMls);
    }

    /**
     * Null annotations and annotations for unregistered MLS ids are ignored.
     */
    protected void addAnnotation(HomeAnnotation annotation)
    {
        if (annotation != null)
        {
            int annotationMlsId = annotation.getMlsId();

            if (mlsById.get(annotationMlsId) != null)
            {
                mlsById.get(annotationMlsId).addAnnotation(annotation);
            }
        }
    }

    public void updateAnnotations(List<HomeAnnotation> annotations)
    {
        // Clearing first makes counts reflect only this batch.
        clearAnnotations();

        if (annotations != null)
        {
            boolean enableMapClusters = AppConfig.getInstance().getBoolean("mraEnableMarkerClusters");

            // process incoming annotations and associate them to their MLS
            for (HomeAnnotation newAnnotation : annotations)
            {
                // With clustering enabled, each cluster is expanded so that every member counts
                // under its own MLS. Otherwise a cluster is stored as one annotation under the
                // cluster's own mls id.
                if (enableMapClusters && newAnnotation.isCluster())
                {
                    for (HomeAnnotation clusteredAnnotation : newAnnotation.getClusterMembers())
                    {
                        addAnnotation(clusteredAnnotation);
                    }
                }
                else
                {
                    addAnnotation(newAnnotation);
                }
            }
        }

        // When the current MLS has no results, or the current id is unknown, a CountEvent is
        // posted carrying the id returned by getMlsWithMostResults. Example: current 0 results,
        // MLS 7 has 12, MLS 9 has 3, so the event carries 7.
        if (getCurrentMlsResultCount() == 0)
        {
            int totalMost = getMlsWithMostResults();
            AppEventBus.postEvent(new CountEvent(totalMost));
        }
    }

    public List<HomeAnnotation> mergeAnnotations(List<HomeAnnotation> newAnnotations)
    {
        SparseArray<MLS> tempCopy = new SparseArray<>();

        // The temporary array covers every registered MLS, so incoming annotations for unknown ids
        // are still dropped.
        for (MLS mls : getAllMls())
        {
            tempCopy.put(mls.getId(), new MLS(mls));
        }

        // process incoming annotations and associate them to their MLS
        for (HomeAnnotation newAnnotation : newAnnotations)
        {
            if (newAnnotation != null)
            {
                int annotationMlsId = newAnnotation.getMlsId();

                if (tempCopy.get(annotationMlsId) != null)
                {
                    tempCopy.get(annotationMlsId).addAnnotation(newAnnotation);
                }
            }
        }

        return buildMergedList(tempCopy);
    }

    /**
     * Returns the current MLS's annotations in full, with the first annotation of each other MLS
     * inserted among them. The other MLS are taken in ascending id order, since SparseArray keys
     * are sorted.
     */
    private List<HomeAnnotation> buildMergedList(SparseArray<MLS> allMlsList)
    {
        List<HomeAnnotation> merged = new ArrayList<>();

        if (allMlsList.get(currentMlsId) != null)
        {
            merged.addAll(allMlsList.get(currentMlsId).getAnnotations());
        }

        List<HomeAnnotation> extras = new ArrayList<>();

        for (int i = 0; i < allMlsList.size(); i++)
        {
            int key = allMlsList.keyAt(i);

            if (key != currentMlsId)
            {
                HomeAnnotation firstAnnotation = allMlsList.get(key).getFirstAnnotation();

                if (firstAnnotation != null)
                {
                    extras.add(firstAnnotation);
                }
            }
        }

        for (int i = 0; i < extras.size(); i++)
        {
            // Extra i goes to index min(i + 5, size). Example: with 10 current annotations, extra
            // A lands at index 5 and B at 6, directly after the first five. With only 2, A goes to
            // index 2 and B to index 3, both appended.
            merged.add(Math.min((i + 5), merged.size()), extras.get(i));
        }

        return merged;
    }

    public void clearAnnotations()
    {
        for (int i = 0; i < mlsById.size(); i++)
        {
            int key = mlsById.keyAt(i);
            mlsById.get(key).clearAnnotations();
        }
    }

    public List<MLS> getActiveMls()
    {
        ArrayList<MLS> activeMlsList = new ArrayList<>();

        for (int i = 0; i < mlsById.size(); i++)
        {
            int key = mlsById.keyAt(i);

            // The current MLS always counts as active, even with zero results.
            if (mlsById.get(key).getAnnotationCount() > 0 || mlsById.get(key).getId() == currentMlsId)
            {
                activeMlsList.add(mlsById.get(key));
            }
        }

        return activeMlsList;
    }

    public List<MLS> getAllMls()
    {
        List<MLS> allMls = new ArrayList<>();

        for (int i = 0; i < mlsById.size(); i++)
        {
            int key = mlsById.keyAt(i);
            allMls.add(mlsById.get(key));
        }

        return allMls;
    }

    /**
     * The search starts from the current MLS and switches only on a strictly larger count, so ties
     * or all-zero counts keep the current id.
     */
    public int getMlsWithMostResults()
    {
        int mlsId = currentMlsId;
        int mostAnnotations = getCurrentMlsResultCount();

        for (int i = 0; i < mlsById.size(); i++)
        {
            int key = mlsById.keyAt(i);

            if (mlsById.get(key).getAnnotationCount() > mostAnnotations)
            {
                mlsId = mlsById.get(key).getId();
                mostAnnotations = mlsById.get(key).getAnnotationCount();
            }
        }

        return mlsId;
    }

    public int findMlsWithMostResults(List<HomeAnnotation> newAnnotations)
    {
        SparseArray<MLS> tempCopy = new SparseArray<>();

        for (MLS mls : getAllMls())
        {
            tempCopy.put(mls.getId(), new MLS(mls));
        }

        // process incoming annotations and associate them to their MLS
        for (HomeAnnotation newAnnotation : newAnnotations)
        {
            if (newAnnotation != null)
            {
                int annotationMlsId = newAnnotation.getMlsId();

                if (tempCopy.get(annotationMlsId) != null)
                {
                    tempCopy.get(annotationMlsId).addAnnotation(newAnnotation);
                }
            }
        }

        // Unlike getMlsWithMostResults, this starts from 0. It returns 0 when no MLS receives an
        // annotation, and ties go to the lowest id.
        int mlsId = 0;
        int mostAnnotations = 0;

        for (int i = 0; i < tempCopy.size(); i++)
        {
            int key = tempCopy.keyAt(i);

            if (tempCopy.get(key).getAnnotationCount() > mostAnnotations)
            {
                mlsId = tempCopy.get(key).getId();
                mostAnnotations = tempCopy.get(key).getAnnotationCount();
            }
        }

        return mlsId;
    }

    public MLS getCurrentMls()
    {
        return mlsById.get(currentMlsId);
    }

    public MLS getMls(int mlsId)
    {
        return mlsById.get(mlsId);
    }

    /**
     * The current-MLS getters return "" (or 0 for counts) when the current id is not registered.
     */
    public String getCurrentMlsName()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getName()
               : "";
    }

    public String getMlsName(int mlsId)
    {
        return mlsById.get(mlsId) != null
               ? mlsById.get(mlsId).getName()
               : "";
    }

    /**
     * The getters here map to the current MLS's office fields: Detail is the phone, Info the
     * office name, Extra the city, Label the formatted address, Summary the email and Status the
     * street.
     */
    public String getCurrentMlsDetail()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getOfficePhone()
               : "";
    }

    public String getCurrentMlsInfo()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getOfficeName()
               : "";
    }

    public String getCurrentMlsExtra()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getOfficeCity()
               : "";
    }

    public String getCurrentMlsLabel()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getFormattedAddress()
               : "";
    }

    public String getCurrentMlsSummary()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getOfficeEmail()
               : "";
    }

    public String getCurrentMlsStatus()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getOfficeStreet()
               : "";
    }

    public int getCurrentMlsResultCount()
    {
        return mlsById.get(currentMlsId) != null
               ? mlsById.get(currentMlsId).getAnnotationCount()
               : 0;
    }

    public int getResultCount(int mlsId)
    {
        return mlsById.get(mlsId) != null
               ? mlsById.get(mlsId).getAnnotationCount()
               : 0;
    }

    public void setOffice(int mlsId, Office office)
    {
        // mlsId must already be registered, since get returns null for an unknown id.
        if (office != null)
            mlsById.get(mlsId).setOffice(office);
    }

    public int loadCurrentMls()
    {
        // Preferences are read only while the id is 0, so a stored value of 0 causes a fresh read
        // on each call.
        if (currentMlsId == 0)
        {
            SharedPreferences shared = BaseApplication.getAppPreferences();

            currentMlsId = shared.getInt("currentMls", 0);
        }

        return currentMlsId;
    }

    public void setCurrentMls(int mlsId)
    {
        currentMlsId = mlsId;

        SharedPreferences prefs = BaseApplication.getAppPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("currentMls", currentMlsId);
        // apply() writes the preference asynchronously; the in-memory id is already updated.
        editor.apply();

        // update the MLS name, now that the current MLS has changed
        HsAnalytics.updateMlsName();
    }

    /**
     * With showAnyOptionFirst, an "Any" entry (value "", index 0) comes first and every MLS is
     * listed. Without it, MLS with no results are skipped. Indexes of MLS entries start at 1. The
     * message reads, for example, "1 result" or "3 results".
     */
    public OptionList buildOptionList(boolean showResultCount, boolean showAnyOptionFirst)
    {
        OptionList optionList = new OptionList();

        if (showAnyOptionFirst)
        {
            optionList.addItem("Any", "", 0);
        }

        int index = 0;

        MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();

        if (mlsSwitcher != null)
        {
            for (MLS item : mlsSwitcher.getAllMls())
            {
                if (!showAnyOptionFirst && item.getAnnotationCount() <= 0)
                {
                    continue;
                }

                String message = showResultCount
                                 ? item.getAnnotationCount() + " result" + (item.getAnnotationCount() == 1 ? "" : "s")
                                 : null;

                optionList.addItem(item.getName(), Integer.toString(item.getId()), ++index, item.getName(), null, message);
            }
        }

        return optionList;
    }

    /**
     * If the registry has not downloaded yet, its map is null and no MLS is added. Branding is
     * then requested without a coordinate.
     */
    public static boolean initMlsSwitcher()
    {
        MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();

        // add new MLS Infos to the MlsSwitcher
        Map<Integer, MlsInfo> mlsInfoMap = MlsRegistry.getInstance().getMlsMap();

        if (mlsInfoMap != null)
        {
            for (MlsInfo mlsInfo : mlsInfoMap.values())
            {
                mlsSwitcher.addMls(mlsInfo);
            }
        }

        boolean isSuccess = false;

        if (mlsSwitcher != null)
        {
            isSuccess = mlsSwitcher.loadOfficeBranding(null);
        }

        return isSuccess;
    }

    public boolean loadOfficeBranding(Coordinate coordinate)
    {
        boolean isSuccess = false;

        // When branding is disabled, the method reports success without any request.
        if (!AppConfig.getInstance().getBoolean("mraOfficeBrandingEnabled"))
        {
            isSuccess = true;
        }
        else
        {
            Map<String, String> data = null;

            // With a coordinate, the request carries "lt", "ln" and one "m<id>" entry per MLS
            // holding its office name, for example "m12". Without a coordinate, the data is null.
            if (coordinate != null)
            {
                data = new HashMap<>();
                data.put("lt", "" + coordinate.getLatitude());
                data.put("ln", "" + coordinate.getLongitude());

                // include the office name of each MLS
                List<MLS> allMls = getAllMls();
                for (int i = 0; i < allMls.size(); i++)
                {
                    MLS mls = allMls.get(i);
                    data.put("m" + mls.getId(), mls.getOfficeName());
                }
            }

            // Request or mapping failures are caught and printed, and the method then returns
            // false.
            try
            {
                BaseHttpService api = BaseHttpService.createForm();

                api.fetchModel(AppConfig.getInstance().getString("mraMlsOfficeDataUrl"), data, new OfficeMapper());

                Logger.debug("MlsSwitcher", "Finished pulling MLS office data into the MlsSwitcher");

                isSuccess = true;
            }
            catch (AldeVexException | IOException e)
            {
                e.printStackTrace();
            }
        }

        return isSuccess;
    }
}
