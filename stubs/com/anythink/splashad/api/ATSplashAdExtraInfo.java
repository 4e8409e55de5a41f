// Stand-in for the extra info AnyThink passes when a splash ad is dismissed; it carries nothing.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
