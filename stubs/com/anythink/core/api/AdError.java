// Stand-in for the AnyThink ad error; the stand-in ads never fail, so nothing creates one.
package com.anythink.core.api;

public interface AdError {
    String getCode();

    String getDesc();

    String getPlatformMSG();
}
