package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

/**
 * Finalizer Result for STModeling Node FitAutoregressive Time Series model. Merges the ProvMeansState results sent by
 * the reducers.
 */
public class AutoRegresiveFinalizerResult extends PPMFinalizerResult {

   // the result of the finalizer
   private ProvMeansState finalizerResult;

   /**
    * Called by the client for every callback containing a reduced result sent by a data node
    *
    * @param result
    *           The reduced result sent by the data node
    */
   @Override
   public void mergeResult(Record result) {
      // Each reduced record holds one reducer's ProvMeansState. The first one becomes the
      // accumulator, and later ones are merged into that same object.
      ProvMeansState statePro = ACSerializationUtils.readObject(ProvMeansState.class, result);
      if (finalizerResult == null)
         finalizerResult = statePro;
      else
         finalizerResult.merge(statePro);
   }

   /**
    * called by the client when no more reduced results will arrive
    *
    * @return get the finalize result
    */
   @Override
   public ACSerializable getFinalizerResult() {
      // This is null if no reduced result arrived.
      return finalizerResult;
   }
}
