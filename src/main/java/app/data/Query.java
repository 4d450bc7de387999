/*
 * Declares fact persistence operations in the form Kotlin uses for suspend functions. Each takes a
 * trailing Continuation and returns Object, which is either the result or the coroutine suspension
 * marker, so Java callers must supply the continuation themselves.
 */
package app.data;

import app.changelog.ChangeReasonLogData;
import app.models.FactModel;
import app.models.VisitModel;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

import java.util.Collection;
import java.util.List;

public interface Query
{
	Object save(FactModel entry, VisitModel parent, ChangeReasonLogData context, Continuation<? super kotlin.Unit> continuation);
	
	Object update(FactModel entry, VisitModel parent, Continuation<? super kotlin.Unit> continuation);
	
	Object delete(Collection<? extends FactModel> fact, Continuation<? super kotlin.Unit> continuation);
	
	Object load(FactModel fact, ChangeReasonLogData context, Continuation<? super kotlin.Unit> continuation);
	
	Object loadAll(List<? extends Pair<FactModel, VisitModel>> facts, ChangeReasonLogData context, Continuation<? super kotlin.Unit> continuation);
}
