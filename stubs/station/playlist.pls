[playlist]
NumberOfEntries=2
File1=http://localhost:8765/remote_tone.wav
Title1=Remote Tone
Length1=1
File2=http://localhost:8765/remote_tone2.wav
Title2=Remote Tone 2
Length2=2
Version=2
