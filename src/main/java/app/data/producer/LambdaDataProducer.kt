/*
 * Adapts an Emitter to DataProducer: each produce call hands the request to the emitter and
 * returns whatever it yields.
 */
package app.data.producer

import app.data.core.DataProducer
import app.data.core.ProduceRequest
import app.functions.Emitter

class LambdaDataProducer(
    private val produceNewData: Emitter,
) : DataProducer {

    override suspend fun produce(request: ProduceRequest): Any? {
        return produceNewData.invoke(request)
    }
}
