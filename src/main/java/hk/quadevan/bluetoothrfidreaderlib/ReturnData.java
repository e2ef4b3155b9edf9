/*
 * Holds one reader reply: which RFID operation it answers, its result, and the body message
 * strings. clear() resets all three so one object can be reused.
 */
package hk.quadevan.bluetoothrfidreaderlib;

import java.util.ArrayList;

public class ReturnData {

    public RfidReader.RFID_OPERATION RfidOp ;
    public RfidReader.OPERATION_RESULT OpResult ;
    public ArrayList<String> BodyMessageList = new ArrayList<String>();

    public ReturnData(){

    }

    public void clear()
    {
        RfidOp = null;
        OpResult = null;
        BodyMessageList.clear();
    }

    public boolean isEmpty(){

        // The reply counts as empty when either enum is unset; the body list is not checked.
        if(RfidOp == null || OpResult == null)
            return true;

        return false;
    }

    /***
     * @return the first body message, or "Null" if there is none
     */
    public String getMessage() {
        if (BodyMessageList.size()>0) {
            return BodyMessageList.get(0);
        }
        return "Null";
    }

}
