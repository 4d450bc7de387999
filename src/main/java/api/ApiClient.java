/*
 * Declares the app's network calls as RxJava return types, so a caller gets a Single or
 * Completable and must subscribe to receive the outcome or the error. Most calls take a single
 * request model. fetchDataEntry and getTrialIndex take no arguments, while sync, uploadFile and
 * syncTrial take extra arguments beside or instead of a model.
 */
package api;

import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest;
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest;
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequest;

import networking.request.ConfirmFileUploadFinishedRequest;
import networking.request.ConfirmFileUploadRequest;
import networking.request.HasChangedTrialsRequest;
import networking.request.FileUploadRequest;
import networking.request.MeasurementUploadRequest;
import networking.request.ConfirmMeasurementUploadRequest;
import networking.models.response.TrialIndexDataAPIModel;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

/**
 * Network calls of the app. Every call returns a Single, except uploadFile and confirmFinishedFileUpload, which
 * return a Completable.
 */
public interface ApiClient {

    /**
     * This is a raw Single, so subscribers get an untyped value and must cast it. The same holds
     * for every Single here except getTrialIndex.
     */
    Single sync(SyncDataRequest request, boolean syncBack);

    Single syncTenant(SyncTenantRequest request);

    Single requestUploadUrl(FileUploadRequest request);

    Single fetchDataEntry();

    Single confirmFileUploaded(ConfirmFileUploadRequest request);

    Single hasChangedTrials(HasChangedTrialsRequest request);

    Single confirmMeasurementFileUploaded(ConfirmMeasurementUploadRequest request);

    /**
     * The caller supplies the destination URL, headers and OkHttp body instead of a request model.
     * The Completable reports only completion or an error, with no response value.
     */
    Completable uploadFile(String url, Map<String, String> headers, RequestBody body);

    Single requestMeasurementUploadUrl(MeasurementUploadRequest request);

    Completable confirmFinishedFileUpload(ConfirmFileUploadFinishedRequest request);

    /**
     * The only Single with a declared element type, yielding a list of trial index models.
     */
    Single<List<TrialIndexDataAPIModel>> getTrialIndex();

    /**
     * The trial id is passed apart from the request model it goes with.
     */
    Single syncTrial(String trialId, SyncTrialRequest request);
}
