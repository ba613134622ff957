/*
 * Holds the parameters of one in-game purchase and fills them from a positional Object array whose
 * layout depends on Platform.GAME_TYPE. The constructor and setArgs both store the array and then
 * call parseArgs. parseArgs casts each slot to String, stores it through the setters and turns the
 * price text into an integer number of hundredths for the total. It also sets the item name,
 * description and ext values inherited from BasePayInfo. Fields that the chosen layout does not
 * map keep their previous values, or null and zero on a new object.
 */
package com.sdk.base.model;

import android.util.Log;

import platform.Platform;

public class NPCPayInfo extends BasePayInfo {
    public String appid;
    public String version;
    public String title;
    public String agent;
    public String channel;
    public String os;

    private static final String TAG = "SdkInvoker";
    /**
     * Puts the total, item name and count ahead of the text returned by BasePayInfo.toString.
     */
    @Override
    public String toString() {
        return "mTotal=" + mTotal + ", " + "mItemName='"
                + mItemName + "', "
                + "mCount=" + mCount + ", "
                + super.toString();
    }

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    /**
     * Held in hundredths of the parsed price text, so "6" is stored as 600.
     */
    private int mTotal;//价格
    private String mItemName;
    /**
     * In layouts 1 and 3 this is derived as total / 10 rather than read from the arguments.
     */
    private int mCount;  //数量

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int mTotal) {
        this.mTotal = mTotal;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String mItemName) {
        this.mItemName = mItemName;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    /**
     * The role is attached before parsing. Because parsing runs here, the array must already match
     * the layout for the current GAME_TYPE: a short array throws ArrayIndexOutOfBoundsException, a
     * non-String slot throws ClassCastException and non-numeric price text throws
     * NumberFormatException.
     */
    public NPCPayInfo(NPCRoleInfo roleInfo, Object[] args){
        super();
        setRoleInfo(roleInfo);
        mArgs = args;
        parseArgs();
    }

    /**
     * Replaces the stored array and parses it again; fields that the new layout does not map are
     * not reset.
     */
    public void setArgs(Object[] args){
        mArgs = args;
        parseArgs();
    }

    private String mPayToken;
    private String mOrder;
    private String mProductid;
    private String mPrice;
    private String mJiaosePK;
    private String  mJiaoseName;
    private String mServerid;
    private String mServername;
    private String mModel;
    private String mBasePrice;
    private String mNum;
    private String mAccName;
    private String mAppkey;
    public String money;
    public String preOrder;
    public String extra;

    public String getPayToken() {
        return mPayToken;
    }

    public void setPayToken(String mPayToken) {
        this.mPayToken = mPayToken;
    }

    public String getOrder() {
        return mOrder;
    }

    public void setOrder(String mOrder) {
        this.mOrder = mOrder;
    }

    public String getProductid() {
        return mProductid;
    }

    public void setProductid(String mProductid) {
        this.mProductid = mProductid;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String mPrice) {
        this.mPrice = mPrice;
    }

    public String getJiaosePK() {
        return mJiaosePK;
    }

    public void setJiaosePK(String mJiaosePK) {
        this.mJiaosePK = mJiaosePK;
    }

    public String getJiaoseName() {
        return mJiaoseName;
    }

    public void setJiaoseName(String mJiaoseName) {
        this.mJiaoseName = mJiaoseName;
    }

    public String getServerid() {
        return mServerid;
    }

    public void setServerid(String mServerid) {
        this.mServerid = mServerid;
    }

    public String getServername() {
        return mServername;
    }

    public void setServername(String mServername) {
        this.mServername = mServername;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public String getBasePrice() {
        return mBasePrice;
    }

    public void setBasePrice(String mBasePrice) {
        this.mBasePrice = mBasePrice;
    }

    public String getNum() {
        return mNum;
    }

    public void setNum(String mNum) {
        this.mNum = mNum;
    }

    public String getAccName() {
        return mAccName;
    }

    public void setAccName(String mAccName) {
        this.mAccName = mAccName;
    }

    public String getAppkey() {
        return mAppkey;
    }

    public void setAppkey(String mAppkey) {
        this.mAppkey = mAppkey;
    }

    public Object[] getArgs() {
        return mArgs;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getPreOrder() {
        return preOrder;
    }

    public void setPreOrder(String preOrder) {
        this.preOrder = preOrder;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Kept as given, without copying, so getArgs returns this same array.
     */
    private Object[] mArgs;

    private void parseArgs(){
        // Layouts 1 and 3 need at least 13 slots, in this order: token, order, product id, price,
        // role key, role name, server id, server name, model, base price, number, account name and
        // app key. A GAME_TYPE other than 1 to 4 leaves every field untouched.
        if(Platform.GAME_TYPE == 1 || Platform.GAME_TYPE == 3){
            setPayToken((String)mArgs[0]);   //pay token
            setOrder((String)mArgs[1]); //订单号
            setProductid((String)mArgs[2]); //产品ID
            setPrice((String) mArgs[3]);
            setJiaosePK((String)mArgs[4]);
            setJiaoseName((String)mArgs[5]);
            setServerid((String) mArgs[6]);
            setServername((String)mArgs[7]);
            setModel((String)mArgs[8]);
            setBasePrice((String)mArgs[9]);
            setNum((String)mArgs[10]);
            setAccName((String)mArgs[11]);
            setAppkey((String)mArgs[12]);
            // Price text times 100, truncated toward zero by the int cast; "6" gives 600.
            int price = (int)(Float.parseFloat((String) mArgs[3])*100);
            String extraData = (String)mArgs[0]+"_"+(String)mArgs[2]+"_"+(String)mArgs[4]+"_"+(String)mArgs[6];
            // Same text as extraData when every slot is a String, but built by string
            // concatenation instead of casts.
            String ext2 = mArgs[0]+"_"+mArgs[2]+"_"+mArgs[4]+"_"+mArgs[6];
            setTotal(price);
            setItemName("钻石");
            // One unit per 10 hundredths, so a total of 600 gives 60, and that count is also
            // written into the description.
            mCount = price / 10;
            setDesc("购买" + mCount + "钻石");

            setExt(extraData);
            setExt2(ext2);
            Log.i(TAG, "ext2:" + ext2);
        }
        else if(Platform.GAME_TYPE == 2){
            // Layout 2 reads only slots 2, 4, 5 and 6, so it needs at least 7 slots; slot 6 holds
            // the price, so "6" sets the total to 600.
            int price = (int)(Float.parseFloat((String)mArgs[6])*100);
            // Joins slot 2, the fixed text -10, the server id and the account name with
            // underscores.
            String extraData = mArgs[2]+"_"+"-10"+"_"+mArgs[4]+"_"+mArgs[5];
            setTotal(price);
            setAccName((String)mArgs[5]);
            setServerid((String) mArgs[4]);
            setExt(extraData);
        }else if(Platform.GAME_TYPE == 4){
            // Layout 4 needs 18 slots and is the only layout that fills appid, version, title,
            // agent, channel, os, money, preOrder and extra.
            setAppid((String)mArgs[0]);
            setVersion((String)mArgs[1]);
            setModel((String)mArgs[2]);
            setServerid((String)mArgs[3]);
            setJiaosePK((String)mArgs[4]);
            setJiaoseName((String)mArgs[5]);
            setTitle((String)mArgs[6]);
            setProductid((String)mArgs[7]);
            setAgent((String)mArgs[8]);
            setChannel((String)mArgs[9]);
            setOs((String)mArgs[10]);
            setMoney((String)mArgs[11]);
            // Must follow setMoney, because the total is parsed from the money field that was just
            // assigned.
            setTotal((int)(Float.parseFloat((String)money)*100));
            setBasePrice((String)mArgs[12]); //base_price
            setNum((String)mArgs[13]); //number
            setAppkey((String)mArgs[14]); //appkey
            setPreOrder((String)mArgs[15]);
            setExtra((String)mArgs[16]);
            setOrder((String)mArgs[17]);

            // Here ext carries the pre-order id, and the item name reuses the title from slot 6.
            setExt(preOrder);
            setItemName(title);
            setDesc("购买游戏道具");

        }


    }

    public static String getTAG() {
        return TAG;
    }
}
