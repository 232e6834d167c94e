// Stand-in for the Dravivan network SDK (not served by any registry): the answer to DravivanAds.init.
package com.dravivan.sdk.core;

import com.zmaticoo.sdk.flow.model.ComponentError;

public interface InitCallback {
    void onSuccess();

    void onError(ComponentError error);
}
