/*
 * Declares Retrofit GET endpoints on one PHP script with req=sipconf, differing only by the target
 * query value. Each method returns an RxJava observable of the JSON body, parsed into the declared
 * type.
 */
package jp.garvafen.keypad.common.network;

import java.util.List;

import jp.garvafen.keypad.common.data.CustSpecDbEntity;
import jp.garvafen.keypad.common.data.DataDbEntity;
import jp.garvafen.keypad.common.data.FemaleSpecDbEntity;
import jp.garvafen.keypad.common.data.MaleSpecDbEntity;
import jp.garvafen.keypad.common.data.VersionsDbEntity;

import retrofit2.http.GET;

import rx.Observable;

public interface MgiService {

    /**
     * The version and data targets parse to a single object.
     */
    @GET("http://sip.example//module/app.php?req=sipconf&target=version")
    Observable<VersionsDbEntity> getVersionsObservable();

    /**
     * The male, female and cust targets parse a JSON array into a list of entities.
     */
    @GET("http://sip.example//module/app.php?req=sipconf&target=male")
    Observable<List<MaleSpecDbEntity>> getMaleSpecObservable();

    @GET("http://sip.example//module/app.php?req=sipconf&target=female")
    Observable<List<FemaleSpecDbEntity>> getFemaleSpecObservable();

    @GET("http://sip.example//module/app.php?req=sipconf&target=cust")
    Observable<List<CustSpecDbEntity>> getCustSpecObservable();

    @GET("http://sip.example//module/app.php?req=sipconf&target=data")
    Observable<DataDbEntity> getDataObservable();

}
