/*
 * Helpers that print a formatted error message through SFIToolkit.errorln and hand back a numeric
 * return code for the caller to pass on. Not-found cases return 111, invalid or failed operations
 * return 198, and an existing name returns 110. `{bf:...}` and `{p ...}`/`{p_end}` are display
 * markup inside the message text. Two helpers differ: varNotFound only prints, and invalidArgument
 * returns null so it can be used directly as an Object-returning function's result.
 */
package com.fendanex.h2o;

import com.fendanex.sfi.SFIToolkit;

public class StH2OError {
private StH2OError() {}

/**
 * Prints "<context> <name> not found", so one helper covers any kind of named object; it returns
 * 111.
 */
static public int notFound(String context,String name)
{
    SFIToolkit.errorln(context+" {bf:"+name+"} not found");
    return(111);
}

static public int varNotFoundinTrainingFrame(String name)
{
    SFIToolkit.errorln("variable {bf:"+name+"} not found in the training H2O frame");
    return(111);
}

static public int varNotFoundinFrame(String frameId,String name)
{
    SFIToolkit.errorln("variable {bf:"+name+"} not found in the H2O frame {bf:"+frameId+"}");
    return(111);
}

/**
 * Prints only and returns nothing, so callers set their own code. Parser callers set 111. A null
 * frame switches the wording to the current frame.
 */
static public void varNotFound(String var,String frame)
{
if (frame == null) SFIToolkit.errorln("column {bf:"+var+"} not found in current H2O frame");
else               SFIToolkit.errorln("column {bf:"+var+"} not found in H2O frame {bf:"+frame+"}");
}
    
/**
 * Adds a wrapped paragraph after the first line that explains the two likely causes and how to
 * refresh the frame list.
 */
static public int frameNotFound(String name)
{
    SFIToolkit.errorln("H2O frame {bf:"+name+"} not found");
    SFIToolkit.errorln("{p 4 4 2}"+
	    "This can happen for one of two reasons. "+
	    "Either the specified H2O frame does not exist, "+
	    "or it exists on a remote H2O server but has not been detected "+
	    "by Stata in the H2O cluster in the current session. "+
	    "For the second case, you can type "+
	    "{browse \"https://www.fendanex.com/h2o/h2o18/h2oframe_dir.html\":"+
	    "{bf:_h2oframe dir}} "+
	    "to refresh the list of frames in the cluster and then try again."+
	    "{p_end}");
    return(111);
}

static public int failedToRetrieveFrame(String name)
{
    SFIToolkit.errorln("failed to retrieve the frame {bf:"+name+"} from the H2O cluster");
    return(198);
}

static public int noCurrentFrameSet()
{
    SFIToolkit.errorln("working H2O frame is not set");
    return(198);
}

static public int invalidName(String name)
{
    SFIToolkit.errorln(name+" invalid name");
    return(198);
}

static public int alreadyExist(String context, String name)
{
    SFIToolkit.errorln(context+" {bf:"+name+"} already exists");
    return(110);
}

static public int failedToCreateStataFrame()
{
    SFIToolkit.errorln("failed to create the Stata frame");
    return(198);
}

static public int failedToStoreStataFrame()
{
    SFIToolkit.errorln("failed to store the Stata frame");
    return(198);
}

/**
 * Returns null rather than a code, so a method that returns Object can report the error and give
 * its result in one statement.
 */
static public Object invalidArgument(String fn)
{
    SFIToolkit.errorln("invalid argument specified in function {bf:"+fn+"()}");
    return(null);
}
}
