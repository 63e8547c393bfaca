package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

/**
 * Provides a generic way to build out new bot actions.
 *
 * This action fetches some input based on data from the bot conversation if necessary.  This input may
 * be used to build the next action to be evaluated.  Additionally, this action may cause some
 * transformation to incoming event data.
 *
 * For an implementation, please see OnBoardingDictionary.
 */
public abstract class OnBoardingBuilderAction<T> implements OnBoardingAction {

    private JsonArray template;
    private OnBoardingAction fallback;


    public OnBoardingBuilderAction(JsonArray template, OnBoardingAction fallback) {
        this.template = template;
        this.fallback = fallback;
    }

    public OnBoardingBuilderAction(Parcel parcel) {
        String str = parcel.readString();

        template = new JsonParser().parse(str).getAsJsonArray();
        fallback = parcel.readParcelable(OnBoardingAction.class.getClassLoader());
    }



    @Override
    public void evaluate(JsonElement data, OnBoardingAction.EvaluationListener listener) throws ChatPermissionException {
        // Fetched once per evaluation and shared by every step built from the template.
        T input = fetchInput(data);

        OnBoardingAction next = fallback;

        // Element 0 is never read. Entries are wrapped from last to first, so entry 1 runs first
        // and the fallback runs last. For [tag, A, B] the chain is Constant(data) → A → build(A) →
        // Constant(data) → B → build(B) → fallback, and each Constant restores the original data.
        // Entries for which resolveValue returns null are skipped.
        for (int i = template.size() - 1; i > 0; i--) {
            JsonArray entry = template.get(i).getAsJsonArray();

            JsonArray valueSpec = resolveValue(entry);

            if (valueSpec != null) {
                OnBoardingAction buildStep = buildAction(entry, input, next);
                OnBoardingAction valueStep = ActionFactory.buildOnBoardingAction(valueSpec, buildStep);

                next = new OnBoardingConstant(data, valueStep);
            }
        }

        next.evaluate(data, listener);
    }


    public abstract T fetchInput(JsonElement data);
    public abstract JsonArray resolveValue(JsonArray arr);
    public abstract OnBoardingAction buildAction(JsonArray arr, T container, OnBoardingAction next);


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(template.toString());
        parcel.writeParcelable(fallback, flags);
    }
}
