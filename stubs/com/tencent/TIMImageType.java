/* Stand-in for the Tencent IM SDK (not served by any registry): the sizes of a sent image. */
package com.tencent;

public enum TIMImageType {
    Original, Thumb, Large
}
