package api;

import app.sync5.SyncDataRequest;
import app.sync6.SyncTrialRequest;

import networking.request.ConfirmFileUploadFinishedRequest;
import requests.CreateItemRequest;
import requests.DeleteItemRequest;
import requests.ItemDetailRequest;
import requests.LruCache2;
import networking.request.MeasurementUploadRequest;
import requests.SubmitFormRequest;

import java.util.Map;

import okhttp3.RequestBody;

import streams.Flow;
import streams.ProgressFlow;

/**
 * Network calls of the app. Every call returns a Flow, except uploadFile and observeChanges, which
 * return a ProgressFlow.
 */
public interface ApiClient {

    Flow fetchList(SyncDataRequest request, boolean fullSync);

    Flow fetchDetail(ItemDetailRequest request);

    Flow updateItem(LruCache2 request);

    Flow loadAll();

    Flow createItem(CreateItemRequest request);

    Flow deleteItem(DeleteItemRequest request);

    Flow submitForm(SubmitFormRequest request);

    /**
     * Takes a raw URL, headers and an OkHttp RequestBody rather than a request object.
     */
    ProgressFlow uploadFile(String url, Map headers, RequestBody body);

    Flow updateSettings(MeasurementUploadRequest request);

    ProgressFlow observeChanges(ConfirmFileUploadFinishedRequest request);

    Flow loadCurrentUser();

    Flow postMessage(String channelId, SyncTrialRequest message);
}
