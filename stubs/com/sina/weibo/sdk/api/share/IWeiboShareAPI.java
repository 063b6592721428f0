// Stand-in for the Weibo SDK's share API type: the game only declares a field of it.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
}
