package app.inappmessaging.storage;

import app.models.TrialCustomerModel;

import java.util.List;

/**
 * The trial-customer links of the shared store (table TrialCustomer), as app/facts/MetadataStore keeps them:
 * replaceAll only inserts, clear removes every link,
 * deleteByTrialIds the links of the given trials.
 */
public interface TrialCustomerDao
{
    void replaceAll(List<TrialCustomerModel> values);

    void clear();

    void deleteByTrialIds(List<Integer> trialIds);
}
