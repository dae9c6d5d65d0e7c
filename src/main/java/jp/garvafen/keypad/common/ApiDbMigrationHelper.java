/*
 * Checks the locally stored table versions against versions fetched from the server, and for each
 * table group whose server version is higher, downloads fresh rows, replaces the local tables and
 * saves the new version in settings. shouldDbMigrateObservable builds a ShouldDbMigrate holding
 * per-group flags and server versions, and migrateLocalDbObservable turns it into the per-group
 * migrate observables. Each group has a Completable variant and an Observable variant that do the
 * same work: the table upgrade runs first, then the stored version is updated. Network fetches are
 * subscribed on the io scheduler.
 */
package jp.garvafen.keypad.common;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.common.data.ApiDbVersionsEntity;
import jp.garvafen.keypad.common.data.VersionsDbEntity;
import jp.garvafen.keypad.common.network.MgiClient;
import jp.garvafen.keypad.corneractivity.DBOpenHelper;
import jp.garvafen.keypad.corneractivity.TableAreaDao;
import jp.garvafen.keypad.corneractivity.TableCustDao;
import jp.garvafen.keypad.corneractivity.TableFemaleDao;
import jp.garvafen.keypad.corneractivity.TableKanaDao;
import jp.garvafen.keypad.corneractivity.TableMaleDao;
import jp.garvafen.keypad.corneractivity.TablePgmCodeDao;
import jp.garvafen.keypad.corneractivity.TablePgmDisplayNmDao;
import jp.garvafen.keypad.corneractivity.TablePrefectureDao;

import rx.Completable;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * DBバージョンチェック/DB入れ替え
 * [内部処理]ローカルDBとWebのバージョンチェック
 * [内部処理]バージョンが違うところのDB入れ替え
 *
 * Singleton
 */
public class ApiDbMigrationHelper {
    private static final String TAG = ApiDbMigrationHelper.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call; the helper keeps no other state, so the
     * methods behave the same whichever caller obtained it.
     */
    private static ApiDbMigrationHelper instance;
    private ApiDbMigrationHelper() {}
    public static ApiDbMigrationHelper getInstance() {
        if (instance == null)
            instance = new ApiDbMigrationHelper();
        return instance;
    }


    /**
     * Web上のバージョンとローカル保存しているバージョンを比較して、Web上の方が大きい場合のみtrueを返す.
     *
     * @param localVersions ローカルデータのバージョン
     * @return Observable<ShouldDbMigrate>
     */
    public Observable<ShouldDbMigrate> shouldDbMigrateObservable(@NonNull ApiDbVersionsEntity localVersions) {

        // The server versions are fetched anew on each subscription and compared one field at a
        // time against the local versions passed in.
        return MgiClient.getVersionsObservable()
                .subscribeOn(Schedulers.io())
                .doOnNext(ret -> LogUtil.v(TAG, "api db web version check: " +
                                "male="  + ret.getMaleVersion() +
                                ", female="  + ret.getFemaleVersion() +
                                ", cust="  + ret.getCustVersion() +
                                ", data="  + ret.getDataVersion()))
                .flatMap(webVersions -> {
                    // Every flag starts false by Java default, and the constructor copies all four
                    // server versions even when nothing needs migrating.
                    ShouldDbMigrate shouldDbMigrate = new ShouldDbMigrate(webVersions);
                    // Only a strictly higher server version sets a flag: local male 3 with server
                    // 4 sets shouldMigrate and shouldMigrateMale, while local 4 with server 4 or
                    // lower leaves them false.
                    if (webVersions.getMaleVersion() > localVersions.maleVersion){
                        shouldDbMigrate.shouldMigrate = true;
                        shouldDbMigrate.shouldMigrateMale = true;
                    }
                    if (webVersions.getFemaleVersion() > localVersions.femaleVersion){
                        shouldDbMigrate.shouldMigrate = true;
                        shouldDbMigrate.shouldMigrateFemale = true;
                    }
                    if (webVersions.getCustVersion() > localVersions.custVersion){
                        shouldDbMigrate.shouldMigrate = true;
                        shouldDbMigrate.shouldMigrateCust = true;
                    }
                    if (webVersions.getDataVersion() > localVersions.dataVersion){
                        shouldDbMigrate.shouldMigrate = true;
                        shouldDbMigrate.shouldMigrateData = true;
                    }
                    LogUtil.v(TAG, "shouldDbMigrate? "+ shouldDbMigrate.shouldMigrate);
                    // Emits exactly one decision for each versions item the fetch produces.
                    return Observable.just(shouldDbMigrate);
                });
    }


    /**
     * 全対象タイプ用のDBバージョン情報を保持するためのエンティティ
     */
    public static class ShouldDbMigrate {
        /**
         * True when at least one of the four group flags below is set, so callers can skip all
         * work with a single check.
         */
        public boolean shouldMigrate;
        public boolean shouldMigrateMale;
        public boolean shouldMigrateFemale;
        public boolean shouldMigrateCust;
        public boolean shouldMigrateData;
        /**
         * These server versions are what a successful migration writes back to settings as the new
         * local version.
         */
        public int webVersionMale;
        public int webVersionFemale;
        public int webVersionCust;
        public int webVersionData;
        /**
         * Leaves every flag false and every version at 0.
         */
        public ShouldDbMigrate() {}
        public ShouldDbMigrate(VersionsDbEntity entity) {
            webVersionMale = entity.getMaleVersion();
            webVersionFemale = entity.getFemaleVersion();
            webVersionCust = entity.getCustVersion();
            webVersionData = entity.getDataVersion();
        }
    }



    /*
        ===============================
        DB入れ替え: 「男」固有のdbのログイン時チェック処理
        ===============================
     */
    public Completable dbMigrateMaleCompletable(Context context, int newVersion) {
        // The inner download subscription is handed to onSubscribe, so unsubscribing the
        // Completable also unsubscribes the fetch; completion is signalled from the item handler,
        // and fetch errors are forwarded by the second lambda.
        return Completable.create(subscriber -> subscriber.onSubscribe(MgiClient.getMaleSpecObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(items -> {
                    try {
                        // The table upgrade runs before the version is saved, so if it throws, the
                        // old version stays stored and the next check flags this group again.
                        TableMaleDao.upgradeDb(context, items);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionMale(newVersion);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        LogUtil.w(TAG, "t_male 更新中にエラー発生: " + e);
                        subscriber.onError(e);
                    }
                }, throwable -> subscriber.onError(throwable))));
    }

    // Observable（↑のDB入れ替えCompletableThreadに応じてOnNextを流す）
    public Observable<Boolean> dbMigrateMaleObservable(Context context, int newVersion) {
        // Emits true for each successfully applied item; exceptions are turned into
        // Observable.error so they reach the subscriber as an error signal instead of escaping the
        // flatMap lambda.
        return MgiClient.getMaleSpecObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(items -> {
                    try {
                        TableMaleDao.upgradeDb(context, items);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionMale(newVersion);
                        return Observable.just(true);
                    } catch (Exception e) {
                        LogUtil.w(TAG, "t_male 更新中にエラー発生: " + e);
                        return Observable.error(e);
                    }
                });
    }

    /*
        ===============================
        DB入れ替え: 「女」固有のdbのログイン時チェック処理
        ===============================
     */
    public Completable dbMigrateFemaleCompletable(Context context, int newVersion) {
        // Same flow as the male Completable, but applied to the female table and the female
        // version setting.
        return Completable.create(subscriber -> subscriber.onSubscribe(MgiClient.getFemaleSpecObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(items -> {
                    try {
                        TableFemaleDao.upgradeDb(context, items);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionFemale(newVersion);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        LogUtil.w(TAG, "t_female 更新中にエラー発生: " + e);
                        subscriber.onError(e);
                    }
                }, throwable -> subscriber.onError(throwable))));
    }

    // Observable（↑のDB入れ替えCompletableThreadに応じてOnNextを流す）
    public Observable<Boolean> dbMigrateFemaleObservable(Context context, int newVersion) {
        // Same flow as the male Observable, for the female table and version setting.
        return MgiClient.getFemaleSpecObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(items -> {
                    try {
                        TableFemaleDao.upgradeDb(context, items);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionFemale(newVersion);
                        return Observable.just(true);
                    } catch (Exception e) {
                        LogUtil.w(TAG, "t_female 更新中にエラー発生: " + e);
                        return Observable.error(e);
                    }
                });
    }

    /*
         ===============================
         DB入れ替え: 「コーナー」固有のdbのログイン時チェック処理
         ===============================
      */
    public Completable dbMigrateCustCompletable(Context context, int newVersion) {
        // Same flow as the male Completable, for the cust table and version setting.
        return Completable.create(subscriber -> subscriber.onSubscribe(MgiClient.getCustSpecObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(items -> {
                    try {
                        TableCustDao.upgradeDb(context, items);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionCust(newVersion);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        LogUtil.w(TAG, "t_cust 更新中にエラー発生: " + e);
                        subscriber.onError(e);
                    }
                }, throwable -> subscriber.onError(throwable))));
    }

    // Observable（↑のDB入れ替えCompletableThreadに応じてOnNextを流す）
    public Observable<Boolean> dbMigrateCustObservable(Context context, int newVersion) {
        // Same flow as the male Observable, for the cust table and version setting;
        // migrateLocalDbObservable uses it when the selected gender is Cust.
        return MgiClient.getCustSpecObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(items -> {
                    try {
                        TableCustDao.upgradeDb(context, items);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionCust(newVersion);
                        return Observable.just(true);
                    } catch (Exception e) {
                        LogUtil.w(TAG, "t_cust 更新中にエラー発生: " + e);
                        return Observable.error(e);
                    }
                });
    }

    /*
        ===============================
        DB入れ替え: 共通のdbのログイン時チェック処理
        ・対象テーブル: area, kana, pgm_code, pgm_dispnm, prefecture
        ===============================
     */
    public Completable dbMigrateDataCompletable(Context context, int newVersion) {
        // The five shared tables are upgraded in a fixed order under one version number; if a
        // later one throws, the earlier ones stay upgraded, but the data version is not saved, so
        // all five are replaced again on the next check.
        return Completable.create(subscriber -> subscriber.onSubscribe(MgiClient.getDataObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(data -> {
                    try {
                        TableAreaDao.upgradeDb(context, data.areaList);
                        TableKanaDao.upgradeDb(context, data.kanaList);
                        TablePgmCodeDao.upgradeDb(context, data.pgmList);
                        TablePgmDisplayNmDao.upgradeDb(context, data.pgmDisplayList);
                        TablePrefectureDao.upgradeDb(context, data.prefectureList);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionData(newVersion);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        LogUtil.w(TAG, "data 更新中にエラー発生: " + e);
                        subscriber.onError(e);
                    }
                }, throwable -> subscriber.onError(throwable))));
    }

    // Observable（↑のDB入れ替えCompletableThreadに応じてOnNextを流す）
    public Observable<Boolean> dbMigrateDataObservable(Context context, int newVersion) {
        // Observable form of the shared-table migration, used by migrateLocalDbObservable whatever
        // the selected gender is.
        return MgiClient.getDataObservable()
                .subscribeOn(Schedulers.io())
                .flatMap(data -> {
                    try {
                        TableAreaDao.upgradeDb(context, data.areaList);
                        TableKanaDao.upgradeDb(context, data.kanaList);
                        TablePgmCodeDao.upgradeDb(context, data.pgmList);
                        TablePgmDisplayNmDao.upgradeDb(context, data.pgmDisplayList);
                        TablePrefectureDao.upgradeDb(context, data.prefectureList);
                        SettingsInfoManager.sharedManager(context).setApiDbVersionData(newVersion);
                        return Observable.just(true);
                    } catch (Exception e) {
                        LogUtil.w(TAG, "data 更新中にエラー発生: " + e);
                        return Observable.error(e);
                    }
                });
    }

    /*
        ===========================================
        ログイン時ローカルDBにあるテーブルの入れ替え全体処理
        - 直前に選択されたログインユーザーの性別から、入れ替え対象のローカルDBを決定する
        ===========================================
     */
    public Observable<Boolean> migrateLocalDbObservable(
            Context context,
            AppConst.UserGenderFlag gender,
            ApiDbVersionsEntity localVersions) {

        // DB処理スレッドを初期化
        DBOpenHelper.openHelperSafelyByIoThread(context);

        // The version check comes first; each decision it emits is expanded into the migrations to
        // run.
        return shouldDbMigrateObservable(localVersions)
                .flatMap(shouldDbMigrate -> {

                    // Returning empty produces no onNext at all, so a subscriber only sees
                    // completion when every server version is equal to or lower than the local
                    // one.
                    if (!shouldDbMigrate.shouldMigrate) {
                        // WEBのバージョンがローカルDBより新しくない場合何もしない
                        return Observable.empty();
                    } else {
                        // 対象DBを一括処理
                        List<Observable<Boolean>> merges = new ArrayList<>();

                        // 直前に選択されているユーザーgenderから、入れ替え対象のDBを判断する
                        if (gender == AppConst.UserGenderFlag.Male) {
                            // Only the group matching the selected gender is migrated: with gender
                            // Female and both male and female newer on the server, only the female
                            // table is replaced, and the male version stays old, so it is flagged
                            // again on a later check.
                            if (shouldDbMigrate.shouldMigrateMale)
                                merges.add(dbMigrateMaleObservable(context, shouldDbMigrate.webVersionMale));
                        }

                        // Female table is migrated only for a Female selection with a newer server
                        // female version.
                        if (gender == AppConst.UserGenderFlag.Female) {
                            if (shouldDbMigrate.shouldMigrateFemale)
                                merges.add(dbMigrateFemaleObservable(context, shouldDbMigrate.webVersionFemale));
                        }

                        // Cust table is migrated only for a Cust selection with a newer server
                        // cust version.
                        if (gender == AppConst.UserGenderFlag.Cust) {
                            if (shouldDbMigrate.shouldMigrateCust)
                                merges.add(dbMigrateCustObservable(context, shouldDbMigrate.webVersionCust));
                        }

                        // The shared data tables are checked for every gender, including one that
                        // matches none of the three branches above.
                        if (shouldDbMigrate.shouldMigrateData)
                            merges.add(dbMigrateDataObservable(context, shouldDbMigrate.webVersionData));

                        // The list can be empty even when shouldMigrate is true, for example
                        // gender Male with only the cust version newer; otherwise each migration
                        // observable is emitted, and the following flatMap merges them so they run
                        // on the io scheduler, with the first error ending the merged stream.
                        return (merges.size() == 0) ? Observable.empty() : Observable.from(merges);
                    }
                })
                // mergeに流れた処理全部に対してonNext, onErrorする
                .flatMap(ret -> ret);
    }
}
