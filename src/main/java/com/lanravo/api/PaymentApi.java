package com.lanravo.api;

import com.lanravo.model.Transaction;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Payment transactions of a user, such as withdrawals.
 */
public interface PaymentApi {

    /**
     * The request id makes a repeated submit of the same request harmless on the server.
     */
    @POST("/v1/users/{userId}/transactions")
    void createNewTransaction(@Path("userId") String userId, @Header("Idempotency-Key") String requestId,
            @Body Transaction transaction, Callback<Transaction[]> callback);
}
