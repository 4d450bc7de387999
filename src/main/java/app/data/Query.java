package app.data;

import app.changelog.ChangeReasonLogData;
import app.models.FactModel;
import app.models.VisitModel;

import kotlin.coroutines.Continuation;

import java.util.Collection;
import java.util.List;

public interface Query
{
	/**
	 * Every operation takes a continuation as its last argument and returns an untyped Object.
	 */
	Object save(FactModel entry, VisitModel parent, ChangeReasonLogData context, Continuation continuation);
	
	Object update(FactModel entry, VisitModel parent, Continuation continuation);
	
	Object delete(Collection<? extends FactModel> fact, Continuation continuation);
	
	Object load(FactModel fact, ChangeReasonLogData context, Continuation continuation);
	
	Object loadAll(List<? extends FactModel> facts, ChangeReasonLogData context, Continuation continuation);
}
