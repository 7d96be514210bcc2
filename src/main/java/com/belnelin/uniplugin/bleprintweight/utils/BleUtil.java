/*
 * Wraps the AutoReplyPrint native library through JNA to open Bluetooth ports, check them, capture
 * scale output and print a rendered receipt. A weight read runs in a fixed order: start a receive
 * listener, sleep, remove the listener, then parse. The received bytes are kept as hex text in the
 * static cacheWeightDatas, so every caller shares that buffer and the listener field, and each
 * read replaces both. Printing fills a PrintInfos from the params or from built-in test values,
 * draws it into a bitmap with getPrintBitmap, sends the bitmap as one label page and then waits
 * for the printer's result.
 */
package com.belnelin.uniplugin.bleprintweight.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caysn.autoreplyprint.AutoReplyPrint;
import com.belnelin.uniplugin.bleprintweight.dto.Print;
import com.belnelin.uniplugin.bleprintweight.dto.PrintInfos;
import com.belnelin.uniplugin.bleprintweight.dto.PrintTitle;
import com.belnelin.uniplugin.bleprintweight.dto.WeightDTO;
import com.belnelin.uniplugin.bleprintweight.enums.BtModeEnum;
import com.sun.jna.Pointer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙处理工具类
 */
public class BleUtil {

    static String TAG = "BleUtil";
    //接收数据延时阀值
    private final static int RECEIVE_DATA_DURATION = 500;

    /**
     * Kept in a static field so stopReceivedData can remove the same object that was added. The
     * field also keeps the JNA callback strongly referenced for as long as the native side may
     * call it.
     */
    private static AutoReplyPrint.CP_OnPortReceivedEvent_Callback port_received_callback;
    /**
     * Holds the hex text of the bytes received since the last startReceivedData, as "XX " tokens
     * with a line break before every 16th byte of each received chunk. It is public and static, so
     * all reads share it.
     */
    public static StringBuffer cacheWeightDatas;

    /**
     * 连接蓝牙
     * bt_type
     * - {@link BtModeEnum#BT2  "BT2", "蓝牙2.0"}
     * - {@link BtModeEnum#BT4  "BT4", "蓝牙4.0"}
     * @param address  蓝牙地址
     * @param bt_type  蓝牙模式
     * @param ble_disable_bonding  是否禁用配对
     * @return
     */
    public static Pointer openBle(String address, BtModeEnum bt_type, boolean ble_disable_bonding) {
        Pointer portHandle = Pointer.NULL;
        // BT4 opens through CP_Port_OpenBtBle and BT2 through CP_Port_OpenBtSpp. The boolean
        // bonding flag is passed to the native call as 1 or 0.
        switch (bt_type) {
            case BT4:
                portHandle = AutoReplyPrint.INSTANCE.CP_Port_OpenBtBle(address, (ble_disable_bonding ? 1 : 0));
                break;
            case BT2:
            default:
                portHandle = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(address, (ble_disable_bonding ? 1 : 0));
                break;
        }
        return portHandle;
    }

    /**
     * 连接蓝牙
     * bt_type      蓝牙2.0模式
     * ble_disable_bonding      不禁用配对
     * @param address  蓝牙地址
     * @return
     */
    public static Pointer openBle(String address) {
        // This is the only overload the module calls: classic SPP mode with bonding not disabled.
        return openBle(address,BtModeEnum.BT2,false);
    }

    /**
     * 检测连接是否有效
     * @param portHandle
     * @return
     */
    public static boolean checkConnValid(Pointer portHandle) {
        return AutoReplyPrint.INSTANCE.CP_Port_IsConnectionValid(portHandle);
    }


    /**
     * 获取重量数据
     * @param portHandle 连接对象
     * @return   获取到的数据
     */
    public static WeightDTO fetchWeightData(Pointer portHandle) {
        try {
            // The order matters. Starting the listener first resets the buffer and begins filling
            // it, and the fixed RECEIVE_DATA_DURATION wait of 500 ms lets frames arrive. Removing
            // the listener before parsing stops further appends while the text is being split.
            startReceivedData(portHandle);
            Thread.sleep(RECEIVE_DATA_DURATION);
            stopReceivedData();
            return analysisCacheWeightDatas();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析数字
     * @return
     */
    private static WeightDTO analysisCacheWeightDatas() {
        String str = cacheWeightDatas.toString();
        List<WeightDTO> weightDTOS = new ArrayList<>();
        // Each byte appears as two hex digits and a space, so splitting on the text "0A" cuts at
        // every 0x0A byte. For example, "2B 30 … 0A 2B" becomes ["2B 30 … ", " 2B"].
        String[] split = str.split("0A");
        // The last piece is always skipped below because it may be an incomplete frame, so
        // requiring more than two pieces leaves at least two candidate segments.
        if(split.length>2){
            try {
                int total = split.length-1;
                for(int i=0;i<total ;i++){
                    // Trimming removes the spaces and line breaks left around the separator, and
                    // appending " 0A" restores the terminator token. A frame of 16 bytes gives
                    // 16*3-1 = 47 characters plus 3 = 50, so only frames of exactly 16 bytes
                    // before 0x0A pass. A segment that contains a line break inserted by the hex
                    // formatting has another length and is skipped.
                    String cache = split[i].trim() +" 0A";
                    if(cache.length() == 50 ){
                        Log.e(TAG,"有效的数据"+cache);
                        // Splitting on spaces gives 17 tokens. Token 0 is the sign, tokens 2–6 the
                        // net weight (jz), tokens 7–12 the tare (pz) and tokens 13–14 the unit
                        // (dw). Tokens 1 and 15 are not used, and token 16 is "0A".
                        String[] datas = cache.split(" ");
                        String[] arr = new String[4];
                        StringBuffer jz = new StringBuffer();
                        StringBuffer pz = new StringBuffer();
                        StringBuffer dw = new StringBuffer();
                        for (int j=0;j<datas.length;j++){
                            if(j == 0){
                                arr[0] = Unicode2charUtil.decode2("\\u00"+datas[j].trim());
                            }
                            if(j > 1 && j <= 6){
                                jz.append(Unicode2charUtil.decode2("\\u00"+datas[j].trim()));
                            }
                            if(j > 6 && j <= 12){
                                pz.append(Unicode2charUtil.decode2("\\u00"+datas[j].trim()));
                            }
                            if(j > 12 && j <= 14){
                                dw.append(Unicode2charUtil.decode2("\\u00"+datas[j].trim()));
                            }
                        }
                        arr[1] = jz.toString();
                        arr[2] = pz.toString();
                        arr[3] = dw.toString();

                        WeightDTO weightDTO = new WeightDTO();
                        weightDTO.setSign(arr[0]);
                        // new BigDecimal throws NumberFormatException when the decoded net or tare
                        // text is not numeric. The catch below then discards the whole read,
                        // including frames already parsed.
                        weightDTO.setJz(new BigDecimal(arr[1]));
                        weightDTO.setPz(new BigDecimal(arr[2]));
                        weightDTO.setDw(arr[3]);
                        weightDTOS.add(weightDTO);
                        Log.e(TAG,"解析数字原来:"+cache+",解析后: 符号=" + weightDTO.getSign() + ",净重="+weightDTO.getJz()+",皮重="+weightDTO.getPz()+",单位="+weightDTO.getDw());
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }else {
            return null;
        }
        // The newest qualifying frame is returned. If none qualified, the list is empty and
        // get(-1) throws IndexOutOfBoundsException outside this try, which fetchWeightData turns
        // into null.
        return weightDTOS.get(weightDTOS.size()-1);
    }


    private static void startReceivedData(Pointer portHandle) {
        // Each read gets a fresh buffer, so bytes from earlier reads never mix into this one.
        cacheWeightDatas = new StringBuffer();
        port_received_callback = new AutoReplyPrint.CP_OnPortReceivedEvent_Callback() {
            @Override
            public void CP_OnPortReceivedEvent(Pointer port, Pointer received_data, int received_data_size, Pointer userdata) {
                // Copies received_data_size bytes from native memory and appends each as "%02X "
                // text. A line break is inserted every 16 bytes, and that count restarts with each
                // chunk, so the breaks depend on how the port splits the incoming data.
                byte[] data = received_data.getByteArray(0, received_data_size);
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < received_data_size; i++) {
                    if (0 == (i % 16)) {
                        message.append("\r\n");
                    }
                    message.append(String.format("%02X ", data[i]));
                }
                cacheWeightDatas.append(message.toString());
                System.out.println("stringBuffer===" + cacheWeightDatas.toString());
            }
        };
        AutoReplyPrint.INSTANCE.CP_Port_AddOnPortReceivedEvent(port_received_callback, portHandle);
    }

    private static void stopReceivedData() {
        AutoReplyPrint.INSTANCE.CP_Port_RemoveOnPortReceivedEvent(port_received_callback);
    }


    /**
     * 打印小票
     * @param params  传入打印的参数
     * @param portHandle  连接对象
     * @return
     */
    public static String sendPrintCMD(JSONObject params,Pointer portHandle) {
        PrintInfos printInfos = new PrintInfos();
        //测试打印数据
        String isTest = params.getString("isTest");
        // isTest is read both as text and as Boolean. The test data is used when the key is absent
        // (getBoolean returns null) or when its text equals "true" ignoring case. For example,
        // isTest set to false or "false" takes the params branch.
        Boolean boolTest = params.getBoolean("isTest");
        // The base height of 400 px fits up to four item rows. Each further row adds 30 px,
        // matching the 30 px row step in getPrintBitmap: 6 rows give 400 + 2*30 = 460.
        int printHeight = 400;
        if (boolTest == null || Boolean.valueOf(isTest)) {
            printInfos.setHh("XX小区XX栋XX户");
            printInfos.setTime("2020年08月06日20:14:52");
            printInfos.setType("系统刷卡");
            List<Print> prints = new ArrayList<>();
            for(int i=0;i<4; i++){
                Print print = new Print();
                print.setName("名称"+(i+1));
                print.setWeight("重量"+(i+1));
                print.setJe("金额"+(i+1));
                prints.add(print);
            }
            printInfos.setPrints(prints);
            if(prints.size()>4){
                printHeight = 400 + (prints.size() - 4) * 30;
            }
            printInfos.setBcjy("XXX多呗");
            printInfos.setYe("XXX多呗   XXX积分");
            printInfos.setHsy("XXXX");
        }else{
            printInfos.setHh((String) params.get("hh"));
            printInfos.setTime((String) params.get("time"));
            printInfos.setType((String) params.get("type"));
            List<PrintTitle> printTitles = new ArrayList<>();
            // Custom column titles come from printTitles when it is present, otherwise three
            // default titles are used. getPrintBitmap draws at most the first three titles.
            if(params.get("printTitles") !=null ){
                JSONArray printTitleArr = (JSONArray) params.get("printTitles");
                for(int i=0;i<printTitleArr.size() ;i++){
                    JSONObject printTitleJo = (JSONObject) printTitleArr.get(i);
                    PrintTitle printTitle = new PrintTitle();
                    printTitle.setName((String) printTitleJo.get("name"));
                    printTitles.add(printTitle);
                }
                printInfos.setTitles(printTitles);
            }else{
                PrintTitle printTitle1 = new PrintTitle();
                printTitle1.setName("名称");
                printTitles.add(printTitle1);
                PrintTitle printTitle2 = new PrintTitle();
                printTitle2.setName("重量");
                printTitles.add(printTitle2);
                PrintTitle printTitle3 = new PrintTitle();
                printTitle3.setName("金额");
                printTitles.add(printTitle3);
                printInfos.setTitles(printTitles);
            }

            // prints is required in this branch. If it is absent, size() throws
            // NullPointerException, and printLabel reports that as a print failure.
            JSONArray printsArr = (JSONArray) params.get("prints");
            List<Print> prints = new ArrayList<>();
            for(int i=0;i<printsArr.size() ;i++){
                JSONObject printJo = (JSONObject) printsArr.get(i);
                Print print = new Print();
                print.setName((String) printJo.get("name"));
                print.setWeight((String) printJo.get("weight"));
                print.setJe((String) printJo.get("je"));
                prints.add(print);
            }
            printInfos.setPrints(prints);
            if(prints.size()>4){
                printHeight = 400 + (prints.size() - 4) * 30;
            }
            printInfos.setBcjy((String) params.get("bcjy"));
            printInfos.setYe((String) params.get("ye"));
            printInfos.setHsy((String) params.get("hsy"));
        }



        // Bitmap width in pixels. getPrintBitmap places its columns at thirds of this width.
        int printWidth = 384;
        //生成打印位图
        Bitmap printText_bitmap = getPrintBitmap(printWidth, printHeight, params, printInfos);

        // The label page is sized to the bitmap, and the image is drawn at the origin to fill it
        // before the page is printed. Whether the print succeeded is known only after
        // queryPrintResult.
        AutoReplyPrint.INSTANCE.CP_Label_PageBegin(portHandle, 0, 0, printText_bitmap.getWidth(), printText_bitmap.getHeight(),0);
        AutoReplyPrint.CP_Label_DrawImageFromData_Helper.DrawImageFromBitmap(portHandle, 0, 0, printText_bitmap.getWidth(), printText_bitmap.getHeight(), printText_bitmap, 2,0);
        AutoReplyPrint.INSTANCE.CP_Label_PagePrint(portHandle, 1);

        return queryPrintResult(portHandle);
    }


    static String queryPrintResult(Pointer portHandle) {
        // Blocks on the native query with a 30000 timeout argument. printLabel compares the
        // returned text against "Print Success".
        if (!AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(portHandle, 30000)) {
            return "Print failed";
        }
        return "Print Success";
    }

    /**
     * 生成打印位图
     * @param printWidth
     * @param printHeight
     * @return
     */
    private static Bitmap getPrintBitmap(int printWidth,int printHeight, JSONObject values, PrintInfos printInfos) {

        Bitmap printText_bitmap = Bitmap.createBitmap(printWidth, printHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(printText_bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // The metrics are read before any setTextSize call, so lineHeight and the first baseline
        // come from the Paint's default text size, not from the sizes of 18 to 30 used later.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Absolute values are taken because Android reports ascent as negative.
        int lineHeight = (int) Math.abs(fm.leading) + (int) Math.abs(fm.ascent) + (int) Math.abs(fm.descent);

        // Scales every text size below; at 1.0 the sizes are used exactly as written.
        float   factor_w = 1.0f;

        int beginX = 0;
        //开始绘制的Y坐标
        int beginY = (int) Math.abs(fm.leading) + (int) Math.abs(fm.ascent);

        paint.setTextSize((int)(30 * factor_w));
        float width = 0;

        String title = "可回收物回收小票";
        // Centers the text horizontally: x = (printWidth − text width) / 2. For example, a 200 px
        // title on 384 px starts at x = 92.
        width = (printWidth - paint.measureText(title)) /2;
        beginY = beginY + 15;
        canvas.drawText(title,width,beginY,paint);

        beginY = beginY + 2 * lineHeight - 5;
        title = "户号：" + printInfos.getHh();
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        canvas.drawText(title,width ,beginY,paint);

        beginY = beginY + 2 * lineHeight;
        title = "时间：" + printInfos.getTime();
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        canvas.drawText(title,width ,beginY,paint);

        beginY = beginY + 2 * lineHeight;
        title = "交易方式：" + printInfos.getType();
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        canvas.drawText(title,width ,beginY,paint);

        beginY = beginY + lineHeight;

        paint.setStrokeWidth(3);
        // The separator is drawn 5 px above the advanced baseline, across the full width.
        canvas.drawLine(0, beginY - 5, printWidth, beginY - 5, paint);

        beginY = beginY + 20;
        for (int i=0;i<printInfos.getTitles().size();i++ ){
            PrintTitle printTitle = printInfos.getTitles().get(i);
            // Titles after index 2 match no case and are not drawn. On a 384 px bitmap the columns
            // start at x = 0, 128 and 256.
            switch (i){
                case 0:
                    beginX = 0;
                    paint.setTextSize((int)(25 * factor_w));
                    canvas.drawText(printTitle.getName(),beginX ,beginY,paint);
                    break;
                case 1:
                    beginX = printWidth /3;
                    paint.setTextSize((int)(25 * factor_w));
                    canvas.drawText(printTitle.getName(),beginX ,beginY,paint);
                    break;
                case 2:
                    beginX = printWidth *2/3;
                    paint.setTextSize((int)(25 * factor_w));
                    canvas.drawText(printTitle.getName(),beginX ,beginY,paint);
                    break;
            }
        }
        // Each item row moves the baseline 30 px down, so the first row sits 30 px below the
        // titles. It uses the same three column positions as the titles.
        for (int i=0;i<printInfos.getPrints().size();i++ ){
            Print print = printInfos.getPrints().get(i);
            beginX = 0;
            beginY+=30;
            paint.setTextSize((int)(25 * factor_w));
            canvas.drawText(print.getName(),beginX ,beginY,paint);

            beginX = printWidth /3;
            paint.setTextSize((int)(25 * factor_w));
            canvas.drawText(print.getWeight(),beginX ,beginY,paint);

            beginX = printWidth *2/3;
            paint.setTextSize((int)(25 * factor_w));
            canvas.drawText(print.getJe(),beginX ,beginY,paint);
        }

        // The +5 and −5 cancel, so this advances exactly two line heights.
        beginY = beginY + 5 + 2 * lineHeight - 5;
        title = "本次交易：" + printInfos.getBcjy();
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        canvas.drawText(title,width ,beginY,paint);

        beginY = beginY + 2 * lineHeight - 5;
        title = "账户余额：" + printInfos.getYe();
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        canvas.drawText(title,width ,beginY,paint);

        beginY = beginY + 2 * lineHeight - 5;
        title = "回收员：" + printInfos.getHsy();
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        canvas.drawText(title,width ,beginY,paint);

        paint.setStrokeWidth(3);
        beginY = beginY + 2 * lineHeight - 5;
        canvas.drawLine(0, beginY, printWidth, beginY, paint);

        title = "示例环保回收站";
        paint.setTextSize((int)(18 * factor_w));
        width = (printWidth - paint.measureText(title)) /2;
        beginY = beginY + 2 * lineHeight -5;
        canvas.drawText(title,width ,beginY,paint);

        canvas.save();

        return printText_bitmap;
    }
}
