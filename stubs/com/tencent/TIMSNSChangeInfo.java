/* Stand-in for the Tencent IM SDK (not served by any registry): a value handed to listeners. */
package com.tencent;

public class TIMSNSChangeInfo {
}
