package com.fendanex.plugins;

public enum PowerDialogType {
    /*
     * Default power dialog for 'power' command.
     */
    Power(0),

    /**
     * Power and PopulationParameter both map to 0, so getValue() cannot tell them apart.
     */
    PopulationParameter(0),

    Outcome(1),

    HypothesisTest(2),

    ConfidenceInterval(3),
    
    Sample(4),

    /*
     * Power dialog for group sequential design
     */
    GroupSequentialDesign(5);

    private final int value;
    private PowerDialogType(int value) {
        this.value = value;
    }
    
    public int getValue(){
        return value;
    }
}
