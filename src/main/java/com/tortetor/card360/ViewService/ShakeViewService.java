/*
 * Drives the shake page. While the view is visible, an accelerometer listener watches for strong
 * motion and asks the page's JavaScript to run startShake. The page then calls back into this
 * class to play or stop a sound, query activities, shops or goods from the cloud data service, and
 * open detail pages. viewDidLoad prepares the title bar and the sound pool, viewDidAppear
 * registers the sensor listener and viewDidDisappear removes it, so those two must come in pairs.
 * Query results reach the page only as notifications, posted under a caller-supplied name with the
 * response text or an empty string.
 */
package com.tortetor.card360.ViewService;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.GeoLocationService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class ShakeViewService extends CommonViewService
{
    /**
     * Set in viewDidAppear and used again in viewDidDisappear to unregister, so the view must have
     * appeared before it disappears.
     */
    private SensorManager sensorMgr;
    SensorEventListener sensorListener;
    /**
     * Gates shake detection in onSensorChanged; while it is false, sensor events are ignored.
     */
    boolean shakeFlag = true;
    Sensor sensor = null;
    /**
     * Id returned by SoundPool.load in viewDidLoad and played by startPlaySound.
     */
    private int soundId;
    /**
     * Id of the stream most recently started by startPlaySound; stopPlaySound stops only that
     * stream.
     */
    private int streamId;
    private SoundPool soundPool;


    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();
        this.sensorMgr = (SensorManager) this.getThisView().getActivity().getSystemService(Context.SENSOR_SERVICE);
        // A new listener is created on every appearance, and viewDidDisappear unregisters
        // whichever one is current.
        this.sensorListener = new SensorEventListener()
        {
            @Override
            public void onSensorChanged(SensorEvent e)
            {


                if (shakeFlag)
                {

                    float x = e.values[SensorManager.DATA_X];
                    float y = e.values[SensorManager.DATA_Y];
                    float z = e.values[SensorManager.DATA_Z];
                    // sum of squared components, compared without taking the root
                    double magnitude = Math.pow(Math.abs(x), 2) + Math.pow(Math.abs(y), 2) + Math.pow(Math.abs(z), 2);

                    // Accelerometer values are in m/s^2, so this test means a total acceleration
                    // above about 22.4, the square root of 500. Gravity alone gives about 96, well
                    // under the threshold, while a jolt reading x=15, y=15, z=9.8 gives 225+225+96
                    // = 546 and fires.
                    if (magnitude > 500){
                        // The JavaScript call is posted to the activity's UI thread, and every
                        // reading above the threshold posts its own call, so one continuous shake
                        // can invoke startShake several times in a row.
                        getThisView().getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){

                                // A failure in the script call is logged and does not stop later
                                // sensor events from being handled.
                                try {getThisView().callJavaScript("startShake", null);} catch (Exception e) {SSLog.e("ShakeViewService","onSensorChanged", e);}

                            }
                        });
                    }
                }
            }



            @Override
            public void onAccuracyChanged(Sensor arg0, int arg1)
            {
            }
        };
        Sensor sensor = this.sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME requests a faster event rate than the normal UI delay.
        this.sensorMgr.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

        MobclickAgent.onEvent(getThisView().getActivity(), "F_shake_Show");
    }

    @Override
    public void viewDidLoad()
    {
        CommonWebViewController webview = (CommonWebViewController) this.getThisView();
        TitleBar titleBarLayout = webview.getTitleBarLayout();
        String title = titleBarLayout.getTitleTextView().getText().toString();
        // Both states are assigned before super.viewDidLoad() runs; the private setters below act
        // only on title state 2 and left state 1.
        titleState = 2;
        leftState = 1;
        super.viewDidLoad();
        this.setTitleSetting(titleState, title);
        this.setLeftButtonSetting(leftState);
        // At most 10 sounds can play at once on the system stream, and the sound is loaded once
        // here and reused by every startPlaySound.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId =  soundPool.load(this.getThisView().getActivity(), R.raw.shakeshake, 1);


    }
    @Override
    public void viewDidDisappear(){
        super.viewDidDisappear();
        // Unregistering stops sensor delivery while the page is hidden; the sound pool is kept for
        // the next appearance.
        this.sensorMgr.unregisterListener(this.sensorListener);
    }
    private void setTitleSetting(int state, String title)
    {
        if (state == 2)
        {
            _titleLabelText.setText(title);
        }
    }

    private void setLeftButtonSetting(int state)
    {
        if (state == 1)
        {
            // Only left state 1 wires the back action, which pops this page.
            _leftBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShakeViewService.this.getThisView().popSelf();
                }
            });
        }
    }

    public void searchActivity(int beginIndex, String cityCd, String notification)
    {
        // The last known location is expected as text in the form latitude,longitude. It is split
        // on the calling thread before the request is queued, and the first two fields are sent as
        // strings.
        String[] locationArray = GeoLocationService.singleton().getLastLocationStrMars().split(",");
        final String latitude = locationArray[0];
        final String longitude = locationArray[1];
        // beginIndex is sent as its decimal text, so 20 becomes "20".
        final String beginIndexTmp = String.valueOf(beginIndex);
        AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the web-service queue, so the network GET does not block the caller.
                    String returnXml = AppService
                            .singleton()
                            .getDataService()
                            .getWebService()
                            .doGet("https://api.cardservice.example/ws/cloudDataService.do",
                                    ServiceSupportUtil.newList("serviceType", "serviceMethod", "beginIndex", "cityCd",
                                            "latitude", "longitude"),
                                    ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.ShakeService",
                                            "searchActivity", beginIndexTmp, cityCd, latitude, longitude));
                    // A null or empty reply is posted as an empty string, so the page always
                    // receives a String payload when the request completes.
                    if (returnXml == null || returnXml.length() == 0)
                    {
                        AppService.singleton().getDataService().postNotification(notification, "");
                    }
                    else
                    {
                        AppService.singleton().getDataService().postNotification(notification, returnXml);
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are only logged, and no notification is posted, so the page gets
                    // no reply for this request.
                    SSLog.e("CardActivityViewService", "searchActivity", e);
                }
            }
        });
    }

    /**
     * Same flow as searchActivity, with serviceMethod set to searchShop.
     */
    public void searchShop(int beginIndex, String cityCd, String notification)
    {
        String[] locationArray = GeoLocationService.singleton().getLastLocationStrMars().split(",");
        final String latitude = locationArray[0];
        final String longitude = locationArray[1];
        final String beginIndexTmp = String.valueOf(beginIndex);
        AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String returnXml = AppService
                            .singleton()
                            .getDataService()
                            .getWebService()
                            .doGet("https://api.cardservice.example/ws/cloudDataService.do",
                                    ServiceSupportUtil.newList("serviceType", "serviceMethod", "beginIndex", "cityCd",
                                            "latitude", "longitude"),
                                    ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.ShakeService",
                                            "searchShop", beginIndexTmp, cityCd, latitude, longitude));
                    if (returnXml == null || returnXml.length() == 0)
                    {
                        AppService.singleton().getDataService().postNotification(notification, "");
                    }
                    else
                    {
                        AppService.singleton().getDataService().postNotification(notification, returnXml);
                    }
                }
                catch (Exception e)
                {
                    SSLog.e("ShakeViewService", "searchShop", e);
                }
            }
        });
    }

    /**
     * Unlike the two searches above, goods are queried by start index only, with no city or
     * location.
     */
    public void searchGoods(int beginIndex, String notification)
    {
        final String beginIndexTmp = String.valueOf(beginIndex);
        AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String returnXml = AppService
                            .singleton()
                            .getDataService()
                            .getWebService()
                            .doGet("https://api.cardservice.example/ws/cloudDataService.do",
                                    ServiceSupportUtil.newList("serviceType", "serviceMethod", "beginIndex"),
                                    ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.ShakeService",
                                            "searchGoods", beginIndexTmp));
                    if (returnXml == null || returnXml.length() == 0)
                    {
                        AppService.singleton().getDataService().postNotification(notification, "");
                    }
                    else
                    {
                        AppService.singleton().getDataService().postNotification(notification, returnXml);
                    }
                }
                catch (Exception e)
                {
                    SSLog.e("ShakeViewService", "searchGoods", e);
                }
            }
        });
    }

    public void gotoCardActivityDetailView(String activityCd)
    {
        // The next controller is built and pushed on the UI thread, so these navigation methods
        // may be called from any thread.
        this.getThisView().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The controller is keyed by the detail service's simple class name, and
                // activityCd is passed as a transition parameter under the key activityCd for the
                // detail page to read.
                CommonWebViewController vc = new CommonWebViewController(CardActivityDetailViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("CardActivityDetail.title"));
                vc.setLocalPage("cardActivityDetail.html");
                vc.setTransitionParam(activityCd, "activityCd");
                ((CommonWebViewController) getThisView()).pushPageView(vc, true);
            }
        });
    }

    public void gotoCardShopDetailView(String shopCd, String activityCd)
    {
        this.getThisView().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Passes both shopCd and activityCd as separate transition parameters under their
                // own names.
                CommonWebViewController vc = new CommonWebViewController(CardShopDetailViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("CardShopDetail.title"));
                vc.setLocalPage("cardShopDetail.html");
                vc.setTransitionParam(shopCd, "shopCd");
                vc.setTransitionParam(activityCd, "activityCd");
                ((CommonWebViewController) getThisView()).pushPageView(vc, true);
            }
        });
    }


    public void gotoGoodsDetailView(String goodsId)
    {
        this.getThisView().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Same pattern for goods, with goodsId as the only transition parameter.
                CommonWebViewController vc = new CommonWebViewController(GoodsDetailViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("GoodsDetail.title"));
                vc.setLocalPage("goodsDetail.html");
                vc.setTransitionParam(goodsId, "goodsId");
                ((CommonWebViewController) getThisView()).pushPageView(vc, true);
            }
        });
    }

    public void startPlaySound(){
        // Plays once at full left and right volume, with priority 0, no loop and normal rate 1;
        // the returned stream id is kept for stopPlaySound.
        streamId = soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    public void stopPlaySound(){
        // Stops only the stream from the latest startPlaySound, so an earlier stream that is still
        // playing is not affected.
        soundPool.stop(streamId);
    }


}
