package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *  Reducer shared data: alpha array, align matrix H-1, number of locations, time range and design matrix
 */
public class RefitRegressionModelRedShareData implements ACSerializable {

  /** Serial version ID */
  private static final long serialVersionUID = -7925999115135746108L;

  /**
   * {@inheritDoc}
   */
  public String copyright() {
    return "Copyright Sample Company 2011";
  }

  /** Alpha array */
  private double[] alphaArray = null;

  /** Align matrix H-1 */
  private DenseSymMatrix matHInv = null;

  /** Key - date, Value - locations with missing values of the date */
  private RecordSTIndexes recordsQ;

  /** Number of locations */
  private int locationNum;

  /** Time range of all input records */
  private Span timeIndexRange;

  /** Lite Design matrix */
  private LiteDesignMatrix matDesign = null;


  /**
   * Constructor
   *
   * @param alphaArr Alpha array
   * @param matHInv Align matrix H-1
   * @param locationNum Number of locations
   * @param recordsQ Key - date, Value - locations with missing values of the date
   * @param timeIndexRange Time range of all input records
   * @param matDesign Lite Design matrix
   */
  public RefitRegressionModelRedShareData( double[] alphaArr, DenseSymMatrix matHInv, int locationNum,
          RecordSTIndexes recordsQ, Span timeIndexRange, LiteDesignMatrix matDesign ) {
    // The arguments are stored by reference, so changes the caller makes afterwards are seen here.
    alphaArray = alphaArr;
    this.matHInv = matHInv;
    this.locationNum = locationNum;
    this.recordsQ = recordsQ;
    this.timeIndexRange = timeIndexRange;
    this.matDesign = matDesign;
  }

  /**
   * Constructor. All members must be initialized by the readObject method
   */
  public RefitRegressionModelRedShareData() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeObject( DataOutput dataOutput ) throws IOException {
    // The field order written here must match readObject exactly. Note that timeIndexRange goes
    // before recordsQ, which is not the constructor's argument order.
    ACSerializationUtils.writeDoubleArray( alphaArray, dataOutput );
    // matHInv, timeIndexRange, recordsQ and matDesign must all be set before writing, because each
    // one is written through its own writeObject.
    matHInv.writeObject( dataOutput );
    dataOutput.writeInt( locationNum );
    timeIndexRange.writeObject( dataOutput );
    recordsQ.writeObject( dataOutput );
    matDesign.writeObject( dataOutput );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object readObject( DataInput dataInput ) throws IOException {
    alphaArray = ACSerializationUtils.readDoubleArray( dataInput );
    // Each nested object is created fresh, so reading replaces any objects held before.
    matHInv = new DenseSymMatrix();
    matHInv.readObject( dataInput );
    locationNum = dataInput.readInt();
    timeIndexRange = new Span();
    timeIndexRange.readObject( dataInput );
    recordsQ = new RecordSTIndexes();
    recordsQ.readObject( dataInput );
    matDesign = new LiteDesignMatrix();
    matDesign.readObject( dataInput );

    // Returns this same instance, filled from the stream.
    return this;
  }

  /**
   * Getter for alphaArray
   *
   * @return alphaArray The alpha array
   */
  public double[] getAlphaArray() {
    // Returns the stored array, not a copy.
    return alphaArray;
  }

  /**
   * Setter for alphaArray
   *
   * @param alphaArray The alpha array
   */
  public void setAlphaArray( double[] alphaArray ) {
    this.alphaArray = alphaArray;
  }

  /**
   * Getter for matHInv
   *
   * @return matHInv
   */
  public DenseSymMatrix getMatHInv() {
    return matHInv;
  }

  /**
   * Setter for matHInv
   *
   * @param matHInv The H-1 align matrix
   */
  public void setMatHInv( DenseSymMatrix matHInv ) {
    this.matHInv = matHInv;
  }

  /**
   * Getter for recordsQ
   *
   * @return recordsQ
   */
  public RecordSTIndexes getRecordsQ() {
    return recordsQ;
  }

  /**
   * Setter for recordsQ
   *
   * @param recordsQ Key - date, Value - locations with missing values of the date
   */
  public void setRecordsQ( RecordSTIndexes recordsQ ) {
    this.recordsQ = recordsQ;
  }

  public int getLocationNum() {
    return locationNum;
  }

  public void setLocationNum( int locationNum ) {
    this.locationNum = locationNum;
  }

  public Span getTimeIndexRange() {
    return timeIndexRange;
  }

  public void setTimeIndexRange( Span timeIndexRange ) {
    this.timeIndexRange = timeIndexRange;
  }

  /**
   * There is no setter for matDesign, so only the constructor or readObject sets it.
   */
  public LiteDesignMatrix getMatDesign() {
    return matDesign;
  }

}
