/*
 * Runs a debug chain on the io scheduler: it fetches versions, then the male, female and customer
 * specs, then one combined data bundle, logging each result and writing it into local tables
 * through the matching Dao upgradeDb calls. Each flatMap starts the next request only after the
 * previous doOnNext has finished, so the tables are written in this fixed order. The versions
 * response is only logged and does not decide whether later fetches run. Any exception ends the
 * chain and reaches the single error callback.
 */
package jp.garvafen.keypad.debug;

import android.content.Context;
import android.util.Log;

import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.common.network.MgiClient;
import jp.garvafen.keypad.corneractivity.TableAreaDao;
import jp.garvafen.keypad.corneractivity.TableCustDao;
import jp.garvafen.keypad.corneractivity.TableFemaleDao;
import jp.garvafen.keypad.corneractivity.TableKanaDao;
import jp.garvafen.keypad.corneractivity.TableMaleDao;
import jp.garvafen.keypad.corneractivity.TablePgmCodeDao;
import jp.garvafen.keypad.corneractivity.TablePgmDisplayNmDao;
import jp.garvafen.keypad.corneractivity.TablePrefectureDao;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * テスト.
 * 
 */
public class MgiClientTest {
    /** TAG.. */
    private static final String TAG = MgiClient.class.getSimpleName();
    /**
     * テスト.
     * 
     * @param context
     */
    public void clientTest(Context context) {
        // subscribeOn moves the whole chain, including every Dao write, off the caller's thread.
        // The log TAG is MgiClient's simple name, so these lines show under that tag.
        MgiClient.getVersionsObservable().subscribeOn(Schedulers.io()).doOnNext(ret -> {
            Log.w(TAG, "version male: " + CommonUtils.toReadableString(ret.male));
        }).flatMap(ret -> {
            return MgiClient.getMaleSpecObservable();
        }).doOnNext(ret -> {
            // ret.get(0) throws on an empty list, which ends the chain before this table's
            // upgradeDb runs and before any later fetch.
            Log.w(TAG, "male: size=" + ret.size() + ", " + CommonUtils.toReadableString(ret.get(0)));
            TableMaleDao.upgradeDb(context, ret);
        }).flatMap(ret -> {
            return MgiClient.getFemaleSpecObservable();
        }).doOnNext(ret -> {
            Log.w(TAG, "female: size=" + ret.size() + ", " + CommonUtils.toReadableString(ret.get(0)));
            TableFemaleDao.upgradeDb(context, ret);
        }).flatMap(ret -> {
            return MgiClient.getCustSpecObservable();
        }).doOnNext(ret -> {
            Log.w(TAG, "cust: size=" + ret.size() + ", " + CommonUtils.toReadableString(ret.get(0)));
            TableCustDao.upgradeDb(context, ret);
        }).flatMap(ret -> {
            return MgiClient.getDataObservable();
        }).doOnNext(ret -> {
            // Each list's first element is logged. Any empty list throws here, before any of the
            // data tables below is written.
            Log.w(TAG, "data: area size=" + ret.areaList.size() + ","
                    + CommonUtils.toReadableString(ret.areaList.get(0)));
            Log.w(TAG, "data: kana size=" + ret.kanaList.size() + ","
                    + CommonUtils.toReadableString(ret.kanaList.get(0)));
            Log.w(TAG, "data: pgm size=" + ret.pgmList.size() + ","
                    + CommonUtils.toReadableString(ret.pgmList.get(0)));
            Log.w(TAG, "data: pgmDisplay size=" + ret.pgmDisplayList.size() + ","
                    + CommonUtils.toReadableString(ret.pgmDisplayList.get(0)));
            Log.w(TAG, "data: prefecture size=" + ret.prefectureList.size() + ","
                    + CommonUtils.toReadableString(ret.prefectureList.get(0)));
            // Writes run one after another inside one callback. If one throws, the tables after it
            // keep their previous contents.
            TableAreaDao.upgradeDb(context, ret.areaList);
            TableKanaDao.upgradeDb(context, ret.kanaList);
            TablePgmCodeDao.upgradeDb(context, ret.pgmList);
            TablePgmDisplayNmDao.upgradeDb(context, ret.pgmDisplayList);
            TableAreaDao.upgradeDb(context, ret.areaList);
            TablePrefectureDao.upgradeDb(context, ret.prefectureList);
        }).subscribe(ret -> {}, e -> Log.w(TAG, "update failed", e));
    }
}
