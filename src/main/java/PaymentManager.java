/*
 * Reads three integers from a bundled resource into a status string, and sends charge requests at
 * fixed payment points. It records progress as a single integer in the record store "payRecode".
 * Each purchase method makes a first request and returns at once on a nonzero result; otherwise it
 * makes further requests, writing 101, 102 or 103 to the store along the way, so a later call sees
 * how far an earlier one got. The static block fills the tip lines and the game name shared by all
 * instances.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PaymentManager {
    private static final String primaryCode = String.valueOf(1060000001);
    private static final String secondaryCode = String.valueOf("106000000002");
    private String storedId = null;
    private String statusText = null;
    private static String gameName;
    /**
     * Static text lines, set once in the static block.
     */
    static String[] payTips;

    static {
        payTips = new String[] {"原因可能如下:", "并非中国移动用户", "电话卡已经过期", "余额不足", "信号不足", "其它"};
        gameName = "名捕传奇";
        String defaultMessage = ("如果按支付后,直接转到用户取消页面,请按下面步骤设置:"
                + "^完全退出游戏,然后游戏->" + gameName + "->右软键更多->权限->信息功能->" +
                "选择\'每次询问\',再重新打开\'" + gameName + "\'就可以付费,并进行游戏." +
                "^本游戏收费暂时不支持索爱K700C,K300C,诺基亚的QD和7650");
    }

    public PaymentManager() {
        String payInfo;
        // A null result, from a missing resource or a failed read, sets both fields to NOFILE;
        // otherwise statusText holds the formatted config.
        if ((payInfo = readConfig()) != null) {
            statusText = payInfo;
        } else {
            storedId = "NOFILE";
            statusText = "NOFILE";
        }
    }

    private String readConfig() {
        String result = null;
        // getResourceAsStream returns null when the resource is absent, and the read below is then
        // skipped.
        InputStream is = getClass().getResourceAsStream("/w.w");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                // Reads three ints in order, so the values 5, 6 and 7 give "G5W6PS7"; if any read
                // fails, result stays null.
                storedId = String.valueOf(dis.readInt());
                result = new StringBuffer().append("G").append(storedId)
                        .append("W").append(dis.readInt())
                        .append("PS").append(dis.readInt()).toString();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        return result;
    }

    public byte charge(byte paymentPoint) {
        // Both charge paths pass the payment point as its decimal text.
        return sendRequest(primaryCode, "PAY_CODE_1", String.valueOf(paymentPoint));
    }

    private byte chargeAlternate(byte paymentPoint) {
        return sendRequest(secondaryCode, "PAY_CODE_2", String.valueOf(paymentPoint));
    }

    private byte sendRequest(String header, String orderId, String chargeType) {
        return 0;
    }

    private static int readStoredState() {
        int state = -1;
        try {
            RecordStore store;
            // Opens the store, creating it if needed, and reads the first int of record 1, the ID
            // RMS gives the first record added; the result stays -1 for an empty store or on any
            // error.
            if ((store = RecordStore.openRecordStore("payRecode", true)).getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                state = dis.readInt();
                dis.close();
                bais.close();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException rsnoe) {
            rsnoe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return state;
    }

    private static void writeStoredState(int state) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(state);
            dos.flush();
            byte[] data = baos.toByteArray();
            RecordStore store;
            // Overwrites record 1 when the store has records; otherwise adds the first record,
            // which RMS numbers 1, so readStoredState finds it.
            if ((store = RecordStore.openRecordStore("payRecode", true)).getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            baos.close();
            dos.close();
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException rsnoe) {
            rsnoe.printStackTrace();
        } catch (InvalidRecordIDException irie) {
            irie.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * With a zero first result: if the stored state is not 101, it is set to 101 and a second
     * request is made, and a second zero result records 102 and returns 0. If the state was
     * already 101, no second request is made and 102 is written directly.
     */
    public byte purchaseWithRetry(byte paymentPoint) {
        byte result;
        if ((result = chargeAlternate(paymentPoint)) != 0) {
            return result;
        }
        if (result == 0 && readStoredState() != 101) {
            writeStoredState(101);
            result = chargeAlternate(paymentPoint);
        }
        if (result != 0) {
            return result;
        }
        if (result == 0) {
            writeStoredState(102);
        }
        return 0;
    }

    public byte purchaseOnce(byte paymentPoint) {
        byte result;
        // Charges the fixed point 11 and follows the same 101 then 102 sequence as
        // purchaseWithRetry.
        if ((result = charge((byte)11)) != 0) {
            return result;
        }
        if (result == 0 && readStoredState() != 101) {
            writeStoredState(101);
            result = charge((byte)11);
        }
        if (result != 0) {
            return result;
        }
        if (result == 0) {
            writeStoredState(102);
        }
        return 0;
    }

    public byte purchaseStaged(byte paymentPoint) {
        byte result;
        if ((result = charge((byte)14)) != 0) {
            return result;
        }
        // Makes up to three requests at point 14. From state -1, zero results step the store
        // through 101, 102 and 103, with a request after each of the first two writes. From state
        // 101 only the request after writing 102 runs; from 102 no further request is made and 103
        // is written.
        if (result == 0 && readStoredState() != 101 && readStoredState() != 102) {
            writeStoredState(101);
            result = charge((byte)14);
        }
        if (result != 0) {
            return result;
        }
        if (result == 0 && readStoredState() == 101) {
            writeStoredState(102);
            result = charge((byte)14);
        }
        if (result != 0) {
            return result;
        }
        if (result == 0) {
            writeStoredState(103);
        }
        return 0;
    }
}
