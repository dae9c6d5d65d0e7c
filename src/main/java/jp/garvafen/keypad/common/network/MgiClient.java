/*
 * Exposes static RxJava observables for five remote configuration endpoints. A static initializer
 * builds one Gson instance and hands it, with a base URL, to ApiClientGenerator, which produces
 * the shared MgiService proxy. Each getter calls the matching proxy method and passes the
 * observable through CommonClient.retry before returning it. Callers receive either a single
 * parsed entity (versions, data) or a list of entities (male, female, cust specs).
 */
package jp.garvafen.keypad.common.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import jp.garvafen.keypad.common.BadDoubleDeserializer;
import jp.garvafen.keypad.common.BadFloatDeserializer;
import jp.garvafen.keypad.common.BadIntegerDeserializer;
import jp.garvafen.keypad.common.data.CustSpecDbEntity;
import jp.garvafen.keypad.common.data.DataDbEntity;
import jp.garvafen.keypad.common.data.FemaleSpecDbEntity;
import jp.garvafen.keypad.common.data.MaleSpecDbEntity;
import jp.garvafen.keypad.common.data.VersionsDbEntity;
import jp.garvafen.keypad.common.network.common.ApiClientGenerator;
import jp.garvafen.keypad.common.network.common.CommonClient;

import rx.Observable;

/**
 * API 用クライアント
 */
public class MgiClient {

    private static Gson gson;
    private static MgiService service;

    static {
        // Underscore naming maps a JSON key such as target_name to a field named targetName. The
        // registered deserializers replace Gson's default parsing for boxed Double, Float and
        // Integer fields only; primitive fields keep the default handling.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Double.class, new BadDoubleDeserializer())
                .registerTypeAdapter(Float.class, new BadFloatDeserializer())
                .registerTypeAdapter(Integer.class, new BadIntegerDeserializer())
                .create();
        // Built once when the class loads and shared by all getters, so every request uses the
        // same Gson settings.
        service = ApiClientGenerator.generate(MgiService.class, "http://sip.example/", gson);
    }

    /**
     * Emits one VersionsDbEntity rather than a list, unlike the three spec getters.
     */
    public static Observable<VersionsDbEntity> getVersionsObservable() {
        return CommonClient.retry(service.getVersionsObservable());
    }

    public static Observable<List<MaleSpecDbEntity>> getMaleSpecObservable() {
        return CommonClient.retry(service.getMaleSpecObservable());
    }

    public static Observable<List<FemaleSpecDbEntity>> getFemaleSpecObservable() {
        return CommonClient.retry(service.getFemaleSpecObservable());
    }

    public static Observable<List<CustSpecDbEntity>> getCustSpecObservable() {
        return CommonClient.retry(service.getCustSpecObservable());
    }

    /**
     * Like getVersionsObservable, this emits a single object parsed from the response body.
     */
    public static Observable<DataDbEntity> getDataObservable() {
        return CommonClient.retry(service.getDataObservable());
    }
}
