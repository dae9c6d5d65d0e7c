/*
 * Debug routines that exercise the stored API DB version record and the local DB migration, and
 * report the results only through logcat and toasts. The three version methods read the record
 * from SettingsInfoManager; one overwrites it with fixed values and another with values fetched by
 * MgiClient. testDb and testDbSub run ApiDbMigrationHelper's migration Observable with all-zero
 * local versions and toast the outcome.
 */
package jp.garvafen.keypad.debug;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.common.ApiDbMigrationHelper;
import jp.garvafen.keypad.common.data.ApiDbVersionsEntity;
import jp.garvafen.keypad.common.data.VersionsDbEntity;
import jp.garvafen.keypad.common.network.MgiClient;
import jp.garvafen.keypad.corneractivity.TableMaleDao;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TableDaoTest {

  private static final String TAG = TableDaoTest.class.getSimpleName();

  /**
   * Writes the fixed values 1 to 4 into the stored versions, so a later testApiVersionSp2 call can
   * show whether they were kept.
   */
  public void testApiVersionSp1(Activity activity) {
    ApiDbVersionsEntity versions = SettingsInfoManager.sharedManager(activity).getApiDbVersions();
    Log.d(TAG, CommonUtils.toReadableString(versions));

    // The fetched entity is changed in place and then written back, so the first log shows the old
    // values and the second shows the new ones.
    versions.maleVersion = 1;
    versions.femaleVersion = 2;
    versions.custVersion = 3;
    versions.dataVersion = 4;

    SettingsInfoManager.sharedManager(activity).setApiDbVersions(versions);
    Log.d(TAG, CommonUtils.toReadableString(versions));
  }

  public void testApiVersionSp2(Activity activity) {
    ApiDbVersionsEntity versions = SettingsInfoManager.sharedManager(activity).getApiDbVersions();
    Log.d(TAG, CommonUtils.toReadableString(versions));
  }

  public void testApiVersionSp3(Activity activity) {
    ApiDbVersionsEntity versions = SettingsInfoManager.sharedManager(activity).getApiDbVersions();
    Log.d(TAG, CommonUtils.toReadableString(versions));

    // No observeOn follows subscribeOn(io), so the callbacks run on whatever thread the source
    // emits on rather than the main thread; they only log and write settings.
    MgiClient.getVersionsObservable()
        .subscribeOn(Schedulers.io())
        .subscribe(ret -> {
          Log.d(TAG, "api ret: " + CommonUtils.toReadableString(ret));
          ApiDbVersionsEntity newVersions = new ApiDbVersionsEntity(
              ret.getMaleVersion(), ret.getFemaleVersion(), ret.getCustVersion(), ret.getDataVersion()
          );
          Log.d(TAG, "new Versions: " + CommonUtils.toReadableString(newVersions));
          SettingsInfoManager.sharedManager(activity).setApiDbVersions(newVersions);
          // Re-reading after the write logs what the settings store returns, not the object that
          // was just built.
          ApiDbVersionsEntity saved = SettingsInfoManager.sharedManager(activity).getApiDbVersions();
          Log.d(TAG, "saved Versions: " + CommonUtils.toReadableString(saved));
        } , t -> {
          Log.w(TAG, "error occurs: " + t);
        });
  }

  public void testDb(Context context) {
    TableMaleDao dao = new TableMaleDao(context);
    dao.getCount();


    // Total number of runs for the repeat below.
    int testCount = 20;

    ApiDbMigrationHelper helper = ApiDbMigrationHelper.getInstance();
    ApiDbVersionsEntity localVersions = new ApiDbVersionsEntity(0, 0, 0, 0);
    // each repetition picks a gender from the current time
    Observable.fromCallable(() -> {
          long mod = System.currentTimeMillis() % 3;
          // Example: a clock reading of 1001 ms gives mod 2, which selects Cust.
          return Observable.just(
              (mod % 3 == 0) ? AppConst.UserGenderFlag.Male:
              (mod % 3 == 1) ? AppConst.UserGenderFlag.Female:
              AppConst.UserGenderFlag.Cust);
        })
        .flatMap(observable -> {
          // The single-item Observable from fromCallable is unwrapped synchronously here, so the
          // gender is fixed before the toast and the migration start.
          AppConst.UserGenderFlag gender = observable.toBlocking().first();
          Toast.makeText(context, gender.name() + "のテスト", Toast.LENGTH_SHORT).show();
          return helper.migrateLocalDbObservable(context, gender, localVersions);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .count()
        .doOnNext(count -> {})
        .repeat(testCount)
        .subscribe(ret -> {},
            t -> {
              Toast.makeText(context, "テストエラーです " + t, Toast.LENGTH_LONG).show();
            } ,
            () -> {
              Toast.makeText(context, "テスト完了", Toast.LENGTH_LONG).show();
            });
  }

  /**
   * Runs one migration for the given gender and toasts how many items it emitted, using the
   * counted value as the number of updated program DB records.
   */
  private void testDbSub(Context context, AppConst.UserGenderFlag gender) {
    ApiDbMigrationHelper helper = ApiDbMigrationHelper.getInstance();
    ApiDbVersionsEntity localVersions = new ApiDbVersionsEntity(0, 0, 0, 0);
    helper.migrateLocalDbObservable(context, gender, localVersions)
        .observeOn(AndroidSchedulers.mainThread())
        .count()
        .doOnNext(count -> {
          Toast.makeText(context, count + "件の番組DBを更新しました", Toast.LENGTH_SHORT).show();
        })
        .subscribe(ret -> {},
            t -> {
              Toast.makeText(context, "テストエラーです " + t, Toast.LENGTH_LONG).show();
            } ,
            () -> {
              Toast.makeText(context, "テスト完了", Toast.LENGTH_SHORT).show();
            });
  }


}
