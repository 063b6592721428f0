/*
 * Receives UniPay's payment callback and reports the outcome through UnicomPayManager's pending
 * message, which startUniOrder sets before paying. arg1 values 2 and 1 fill that message's arg1
 * from the owner's failure or result code and send it, while 3 and any other value send nothing.
 */
package sms.purchasesdk.cartoon;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import sms.purchasesdk.cartoon.sms.OrderStatus;

class OrderResultHandler extends Handler {

    final UnicomPayManager owner;

    OrderResultHandler(UnicomPayManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.d(owner.TAG, "msg.arg1:" + msg.arg1);
        Log.d(owner.TAG, "msg.arg2::" + msg.arg2);
        Log.d(owner.TAG, "msg.obj:" + msg.obj);
        // pay result: 1 success, 2 failure, 3 cancel
        switch (msg.arg1) {
            case 2:
                Log.d(owner.TAG, "order FAILED");
                owner.pendingMessage.arg1 = owner.getFailureCode();
                owner.pendingMessage.sendToTarget();
                break;
            case 1:
                Log.d(owner.TAG, "order SUCCESS");
                // Set before sending, so the receiver of the pending message already sees the
                // order as paid.
                OrderStatus.setPaid(true);
                owner.pendingMessage.arg1 = owner.getResult();
                owner.pendingMessage.sendToTarget();
                break;
            case 3:
                Log.d(owner.TAG, "order CANCEL");
                break;
        }
    }

}
