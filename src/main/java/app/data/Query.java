package app.data;

import app.changelog.ChangeReasonLogData;
import app.models.FactModel;
import app.models.VisitModel;

import Ve.e_2;

import java.util.Collection;
import java.util.List;

public interface Query
{
	/**
	 * Every operation takes a continuation as its last argument and returns an untyped Object.
	 */
	Object save(FactModel entry, VisitModel parent, ChangeReasonLogData context, e_2 continuation);
	
	Object update(FactModel entry, VisitModel parent, e_2 continuation);
	
	Object delete(Collection<? extends FactModel> fact, e_2 continuation);
	
	Object load(FactModel fact, ChangeReasonLogData context, e_2 continuation);
	
	Object loadAll(List<? extends FactModel> facts, ChangeReasonLogData context, e_2 continuation);
}
